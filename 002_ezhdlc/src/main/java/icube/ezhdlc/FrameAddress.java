/*
 * Mutable HDLC address: Size is its byte count (1, 2 or 4 in Frame's coding), and Upper and Lower
 * are its parts. The no-argument form leaves all three zero.
 */
package icube.ezhdlc;

/**
 * HDLC Frame address
 */
@SuppressWarnings("WeakerAccess")
public final  class FrameAddress{

    public short Upper;
    public short Lower;
    public int Size;

    public FrameAddress(short upper,short lower,int size){
        this.Upper = upper;
        this.Lower = lower;
        this.Size = size;
    }

    public FrameAddress(){

    }

    @Override
    public String toString(){
        return String.format("(%d,%X,%X)",this.Size,this.Upper,this.Lower);
    }
}
