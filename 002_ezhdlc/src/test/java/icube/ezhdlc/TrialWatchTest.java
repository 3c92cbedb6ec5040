package icube.ezhdlc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// Surefire runs each test class of this module in a JVM of its own, so this one uses up the trial alone.
class TrialWatchTest {
    @Test
    void hundredTransactionsPassAndTheNextIsRefused() throws Exception {
        TrialWatch.CheckTimeover();
        for (int i = 0; i < 100; i++)
            TrialWatch.CheckTransactionCount();
        EzHdlcException e = assertThrows(EzHdlcException.class, TrialWatch::CheckTransactionCount);
        assertEquals(EzHdlcException.EzHdlcExceptionKind.Trial, e.kind);
    }
}
