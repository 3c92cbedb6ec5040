/*
 * Process-wide limits on protocol use, held in static fields shared by every HDLCProtocol
 * instance. One is a time limit counted from class initialization, and the other is a count of
 * sendReceive calls.
 */
package icube.ezhdlc;

public class TrialWatch {
    public static final boolean TRIAL = true;
    private static final long TicksToMilliSeconds = 1;
    /**
     * 900000 ms, which is 15 minutes with TicksToMilliSeconds at 1.
     */
    private static final long MaxTrialTickCount = 900000 * TicksToMilliSeconds;
    private static final int MaxTrialTransactionCount = 100;

    private static int transactionCount_ = 0;
    private static long initialTick_ = System.currentTimeMillis();

    public static void CheckTimeover() throws EzHdlcException {
        boolean _timeOver = (System.currentTimeMillis() - initialTick_) > MaxTrialTickCount;
        if (_timeOver)
            throw new EzHdlcException("EzHdlc - TRIAL version timeout");
    }

    /**
     * The count rises only when the check passes, so the 101st call throws and every later call
     * throws too.
     */
    public static void CheckTransactionCount() throws EzHdlcException {
        if (transactionCount_ >= MaxTrialTransactionCount)
            throw new EzHdlcException("EzHdlc - TRIAL version transaction count exceeded",
                    EzHdlcException.EzHdlcExceptionKind.Trial);
        ++transactionCount_;
    }
}
