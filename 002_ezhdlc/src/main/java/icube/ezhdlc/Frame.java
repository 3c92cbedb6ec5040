/*
 * Converts between an HDLC frame held in public fields and its byte form: setFromPduByteStr parses
 * and validates a received byte array into this object, and getPDUByteStream builds a byte array
 * from the fields. Both use one layout: opening flag, a two-byte format field with type nibble,
 * segmentation bit and 11-bit length, destination then source address, control byte, header check
 * sequence (HCS), optional data followed by its frame check sequence (FCS), and closing flag. The
 * static helpers convert addresses between bytes and FrameAddress, and compute both checks through
 * the lookup table filled in the static block. A parse failure throws EzHdlcException of kind
 * Frame, and fields assigned before the failing check keep their new values.
 */
package icube.ezhdlc;

import java.io.ByteArrayOutputStream;

/**
 * This class represents a complete HDLC Frame.
 */
public final class Frame {
    /*
        Constants & States
    */
    public static final byte HDLCFrameFlag = 0x7E; //"Opening" flag
    /**
     * Masks the high nibble of the first format byte. Both operands are sign-extended bytes, so
     * 0xA3 & 0xF0 still compares equal to FrameTypeValue.
     */
    public static final byte FrameTypeMask = (byte)(0xF0); 
    /**
     * Required type nibble; getPDUByteStream shifts it into the top byte of the format field.
     */
    public static final byte FrameTypeValue = (byte)(0xA0);
    /**
     * Bit of the first format byte that flags a segmented frame; on encode it is written as 0x0800
     * of the 16-bit format field.
     */
    private static final byte SegmentationMask = 0x08;
    /**
     * Low three bits of the first format byte, the top of the 11-bit length whose lower eight bits
     * are the second format byte.
     */
    private static final byte LengthMask = 0x07;

    /**
     * Address of Size 0 used by the default constructor for both ends; one instance is shared by
     * every default-constructed Frame.
     */
    private static final FrameAddress NullFrameAddress = new FrameAddress();

    /**
     * Unknown is what the default constructor sets; a successful decode never assigns it.
     */
    public enum FrameKind {Unknown,I,RNR,RR,DISC,DM,FRMR,SNRM,UA,UI};


    /*
        Attributes
    */
    @SuppressWarnings("WeakerAccess")
    public FrameKind Kind;
    /**
     * Set from the segmentation bit on decode and copied into the format field on encode; the
     * constructors clear it.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean Segmented;
    @SuppressWarnings("WeakerAccess")
    public FrameAddress SrcAddress;
    /**
     * Comes first after the format field, before the source, both when parsing and when building.
     */
    @SuppressWarnings("WeakerAccess")
    public FrameAddress DstAddress;
    /**
     * Receive sequence number held in bits 5-7 of the control byte for I, RR and RNR frames.
     */
    @SuppressWarnings("WeakerAccess")
    public byte RSequenceNr;
    @SuppressWarnings("WeakerAccess")
    public byte SSequenceNr;
    /**
     * Bit 0x10 of the control byte. The constructors set it true, so a new frame is encoded with
     * the bit set unless it is cleared.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean PollFinal;
    /**
     * Information field. Null means no data and no FCS in the byte form. Decoding sets null when
     * fewer than three bytes follow the HCS.
     */
    @SuppressWarnings("WeakerAccess")
    public byte[] Data;

    /*
        Methods
    */
    private static short[]fcsTable_ = new short[256];

   /**
    * Fills the 256-entry lookup table that getChecksum indexes by the low byte of the running
    * value XORed with the next input byte; entries are stored as signed shorts, so values above
    * 32767 appear negative.
    */
   static
    {
	/*
     * faster FCS calculation initialization
     */
     fcsTable_[ 0 ] = (short)0;
     fcsTable_[ 1 ] = (short)4489;
     fcsTable_[ 2 ] = (short)8978;
     fcsTable_[ 3 ] = (short)12955;
     fcsTable_[ 4 ] = (short)17956;
     fcsTable_[ 5 ] = (short)22445;
     fcsTable_[ 6 ] = (short)25910;
     fcsTable_[ 7 ] = (short)29887;
     fcsTable_[ 8 ] = (short)-29624;
     fcsTable_[ 9 ] = (short)-25151;
     fcsTable_[ 10 ] = (short)-20646;
     fcsTable_[ 11 ] = (short)-16685;
     fcsTable_[ 12 ] = (short)-13716;
     fcsTable_[ 13 ] = (short)-9243;
     fcsTable_[ 14 ] = (short)-5762;
     fcsTable_[ 15 ] = (short)-1801;
     fcsTable_[ 16 ] = (short)4225;
     fcsTable_[ 17 ] = (short)264;
     fcsTable_[ 18 ] = (short)13203;
     fcsTable_[ 19 ] = (short)8730;
     fcsTable_[ 20 ] = (short)22181;
     fcsTable_[ 21 ] = (short)18220;
     fcsTable_[ 22 ] = (short)30135;
     fcsTable_[ 23 ] = (short)25662;
     fcsTable_[ 24 ] = (short)-25399;
     fcsTable_[ 25 ] = (short)-29376;
     fcsTable_[ 26 ] = (short)-16421;
     fcsTable_[ 27 ] = (short)-20910;
     fcsTable_[ 28 ] = (short)-9491;
     fcsTable_[ 29 ] = (short)-13468;
     fcsTable_[ 30 ] = (short)-1537;
     fcsTable_[ 31 ] = (short)-6026;
     fcsTable_[ 32 ] = (short)8450;
     fcsTable_[ 33 ] = (short)12427;
     fcsTable_[ 34 ] = (short)528;
     fcsTable_[ 35 ] = (short)5017;
     fcsTable_[ 36 ] = (short)26406;
     fcsTable_[ 37 ] = (short)30383;
     fcsTable_[ 38 ] = (short)17460;
     fcsTable_[ 39 ] = (short)21949;
     fcsTable_[ 40 ] = (short)-21174;
     fcsTable_[ 41 ] = (short)-17213;
     fcsTable_[ 42 ] = (short)-29096;
     fcsTable_[ 43 ] = (short)-24623;
     fcsTable_[ 44 ] = (short)-5266;
     fcsTable_[ 45 ] = (short)-1305;
     fcsTable_[ 46 ] = (short)-14212;
     fcsTable_[ 47 ] = (short)-9739;
     fcsTable_[ 48 ] = (short)12675;
     fcsTable_[ 49 ] = (short)8202;
     fcsTable_[ 50 ] = (short)4753;
     fcsTable_[ 51 ] = (short)792;
     fcsTable_[ 52 ] = (short)30631;
     fcsTable_[ 53 ] = (short)26158;
     fcsTable_[ 54 ] = (short)21685;
     fcsTable_[ 55 ] = (short)17724;
     fcsTable_[ 56 ] = (short)-16949;
     fcsTable_[ 57 ] = (short)-21438;
     fcsTable_[ 58 ] = (short)-24871;
     fcsTable_[ 59 ] = (short)-28848;
     fcsTable_[ 60 ] = (short)-1041;
     fcsTable_[ 61 ] = (short)-5530;
     fcsTable_[ 62 ] = (short)-9987;
     fcsTable_[ 63 ] = (short)-13964;
     fcsTable_[ 64 ] = (short)16900;
     fcsTable_[ 65 ] = (short)21389;
     fcsTable_[ 66 ] = (short)24854;
     fcsTable_[ 67 ] = (short)28831;
     fcsTable_[ 68 ] = (short)1056;
     fcsTable_[ 69 ] = (short)5545;
     fcsTable_[ 70 ] = (short)10034;
     fcsTable_[ 71 ] = (short)14011;
     fcsTable_[ 72 ] = (short)-12724;
     fcsTable_[ 73 ] = (short)-8251;
     fcsTable_[ 74 ] = (short)-4770;
     fcsTable_[ 75 ] = (short)-809;
     fcsTable_[ 76 ] = (short)-30616;
     fcsTable_[ 77 ] = (short)-26143;
     fcsTable_[ 78 ] = (short)-21638;
     fcsTable_[ 79 ] = (short)-17677;
     fcsTable_[ 80 ] = (short)21125;
     fcsTable_[ 81 ] = (short)17164;
     fcsTable_[ 82 ] = (short)29079;
     fcsTable_[ 83 ] = (short)24606;
     fcsTable_[ 84 ] = (short)5281;
     fcsTable_[ 85 ] = (short)1320;
     fcsTable_[ 86 ] = (short)14259;
     fcsTable_[ 87 ] = (short)9786;
     fcsTable_[ 88 ] = (short)-8499;
     fcsTable_[ 89 ] = (short)-12476;
     fcsTable_[ 90 ] = (short)-545;
     fcsTable_[ 91 ] = (short)-5034;
     fcsTable_[ 92 ] = (short)-26391;
     fcsTable_[ 93 ] = (short)-30368;
     fcsTable_[ 94 ] = (short)-17413;
     fcsTable_[ 95 ] = (short)-21902;
     fcsTable_[ 96 ] = (short)25350;
     fcsTable_[ 97 ] = (short)29327;
     fcsTable_[ 98 ] = (short)16404;
     fcsTable_[ 99 ] = (short)20893;
     fcsTable_[ 100 ] = (short)9506;
     fcsTable_[ 101 ] = (short)13483;
     fcsTable_[ 102 ] = (short)1584;
     fcsTable_[ 103 ] = (short)6073;
     fcsTable_[ 104 ] = (short)-4274;
     fcsTable_[ 105 ] = (short)-313;
     fcsTable_[ 106 ] = (short)-13220;
     fcsTable_[ 107 ] = (short)-8747;
     fcsTable_[ 108 ] = (short)-22166;
     fcsTable_[ 109 ] = (short)-18205;
     fcsTable_[ 110 ] = (short)-30088;
     fcsTable_[ 111 ] = (short)-25615;
     fcsTable_[ 112 ] = (short)29575;
     fcsTable_[ 113 ] = (short)25102;
     fcsTable_[ 114 ] = (short)20629;
     fcsTable_[ 115 ] = (short)16668;
     fcsTable_[ 116 ] = (short)13731;
     fcsTable_[ 117 ] = (short)9258;
     fcsTable_[ 118 ] = (short)5809;
     fcsTable_[ 119 ] = (short)1848;
     fcsTable_[ 120 ] = (short)-49;
     fcsTable_[ 121 ] = (short)-4538;
     fcsTable_[ 122 ] = (short)-8995;
     fcsTable_[ 123 ] = (short)-12972;
     fcsTable_[ 124 ] = (short)-17941;
     fcsTable_[ 125 ] = (short)-22430;
     fcsTable_[ 126 ] = (short)-25863;
     fcsTable_[ 127 ] = (short)-29840;
     fcsTable_[ 128 ] = (short)-31736;
     fcsTable_[ 129 ] = (short)-27263;
     fcsTable_[ 130 ] = (short)-22758;
     fcsTable_[ 131 ] = (short)-18797;
     fcsTable_[ 132 ] = (short)-15828;
     fcsTable_[ 133 ] = (short)-11355;
     fcsTable_[ 134 ] = (short)-7874;
     fcsTable_[ 135 ] = (short)-3913;
     fcsTable_[ 136 ] = (short)2112;
     fcsTable_[ 137 ] = (short)6601;
     fcsTable_[ 138 ] = (short)11090;
     fcsTable_[ 139 ] = (short)15067;
     fcsTable_[ 140 ] = (short)20068;
     fcsTable_[ 141 ] = (short)24557;
     fcsTable_[ 142 ] = (short)28022;
     fcsTable_[ 143 ] = (short)31999;
     fcsTable_[ 144 ] = (short)-27511;
     fcsTable_[ 145 ] = (short)-31488;
     fcsTable_[ 146 ] = (short)-18533;
     fcsTable_[ 147 ] = (short)-23022;
     fcsTable_[ 148 ] = (short)-11603;
     fcsTable_[ 149 ] = (short)-15580;
     fcsTable_[ 150 ] = (short)-3649;
     fcsTable_[ 151 ] = (short)-8138;
     fcsTable_[ 152 ] = (short)6337;
     fcsTable_[ 153 ] = (short)2376;
     fcsTable_[ 154 ] = (short)15315;
     fcsTable_[ 155 ] = (short)10842;
     fcsTable_[ 156 ] = (short)24293;
     fcsTable_[ 157 ] = (short)20332;
     fcsTable_[ 158 ] = (short)32247;
     fcsTable_[ 159 ] = (short)27774;
     fcsTable_[ 160 ] = (short)-23286;
     fcsTable_[ 161 ] = (short)-19325;
     fcsTable_[ 162 ] = (short)-31208;
     fcsTable_[ 163 ] = (short)-26735;
     fcsTable_[ 164 ] = (short)-7378;
     fcsTable_[ 165 ] = (short)-3417;
     fcsTable_[ 166 ] = (short)-16324;
     fcsTable_[ 167 ] = (short)-11851;
     fcsTable_[ 168 ] = (short)10562;
     fcsTable_[ 169 ] = (short)14539;
     fcsTable_[ 170 ] = (short)2640;
     fcsTable_[ 171 ] = (short)7129;
     fcsTable_[ 172 ] = (short)28518;
     fcsTable_[ 173 ] = (short)32495;
     fcsTable_[ 174 ] = (short)19572;
     fcsTable_[ 175 ] = (short)24061;
     fcsTable_[ 176 ] = (short)-19061;
     fcsTable_[ 177 ] = (short)-23550;
     fcsTable_[ 178 ] = (short)-26983;
     fcsTable_[ 179 ] = (short)-30960;
     fcsTable_[ 180 ] = (short)-3153;
     fcsTable_[ 181 ] = (short)-7642;
     fcsTable_[ 182 ] = (short)-12099;
     fcsTable_[ 183 ] = (short)-16076;
     fcsTable_[ 184 ] = (short)14787;
     fcsTable_[ 185 ] = (short)10314;
     fcsTable_[ 186 ] = (short)6865;
     fcsTable_[ 187 ] = (short)2904;
     fcsTable_[ 188 ] = (short)32743;
     fcsTable_[ 189 ] = (short)28270;
     fcsTable_[ 190 ] = (short)23797;
     fcsTable_[ 191 ] = (short)19836;
     fcsTable_[ 192 ] = (short)-14836;
     fcsTable_[ 193 ] = (short)-10363;
     fcsTable_[ 194 ] = (short)-6882;
     fcsTable_[ 195 ] = (short)-2921;
     fcsTable_[ 196 ] = (short)-32728;
     fcsTable_[ 197 ] = (short)-28255;
     fcsTable_[ 198 ] = (short)-23750;
     fcsTable_[ 199 ] = (short)-19789;
     fcsTable_[ 200 ] = (short)19012;
     fcsTable_[ 201 ] = (short)23501;
     fcsTable_[ 202 ] = (short)26966;
     fcsTable_[ 203 ] = (short)30943;
     fcsTable_[ 204 ] = (short)3168;
     fcsTable_[ 205 ] = (short)7657;
     fcsTable_[ 206 ] = (short)12146;
     fcsTable_[ 207 ] = (short)16123;
     fcsTable_[ 208 ] = (short)-10611;
     fcsTable_[ 209 ] = (short)-14588;
     fcsTable_[ 210 ] = (short)-2657;
     fcsTable_[ 211 ] = (short)-7146;
     fcsTable_[ 212 ] = (short)-28503;
     fcsTable_[ 213 ] = (short)-32480;
     fcsTable_[ 214 ] = (short)-19525;
     fcsTable_[ 215 ] = (short)-24014;
     fcsTable_[ 216 ] = (short)23237;
     fcsTable_[ 217 ] = (short)19276;
     fcsTable_[ 218 ] = (short)31191;
     fcsTable_[ 219 ] = (short)26718;
     fcsTable_[ 220 ] = (short)7393;
     fcsTable_[ 221 ] = (short)3432;
     fcsTable_[ 222 ] = (short)16371;
     fcsTable_[ 223 ] = (short)11898;
     fcsTable_[ 224 ] = (short)-6386;
     fcsTable_[ 225 ] = (short)-2425;
     fcsTable_[ 226 ] = (short)-15332;
     fcsTable_[ 227 ] = (short)-10859;
     fcsTable_[ 228 ] = (short)-24278;
     fcsTable_[ 229 ] = (short)-20317;
     fcsTable_[ 230 ] = (short)-32200;
     fcsTable_[ 231 ] = (short)-27727;
     fcsTable_[ 232 ] = (short)27462;
     fcsTable_[ 233 ] = (short)31439;
     fcsTable_[ 234 ] = (short)18516;
     fcsTable_[ 235 ] = (short)23005;
     fcsTable_[ 236 ] = (short)11618;
     fcsTable_[ 237 ] = (short)15595;
     fcsTable_[ 238 ] = (short)3696;
     fcsTable_[ 239 ] = (short)8185;
     fcsTable_[ 240 ] = (short)-2161;
     fcsTable_[ 241 ] = (short)-6650;
     fcsTable_[ 242 ] = (short)-11107;
     fcsTable_[ 243 ] = (short)-15084;
     fcsTable_[ 244 ] = (short)-20053;
     fcsTable_[ 245 ] = (short)-24542;
     fcsTable_[ 246 ] = (short)-27975;
     fcsTable_[ 247 ] = (short)-31952;
     fcsTable_[ 248 ] = (short)31687;
     fcsTable_[ 249 ] = (short)27214;
     fcsTable_[ 250 ] = (short)22741;
     fcsTable_[ 251 ] = (short)18780;
     fcsTable_[ 252 ] = (short)15843;
     fcsTable_[ 253 ] = (short)11370;
     fcsTable_[ 254 ] = (short)7921;
     fcsTable_[ 255 ] = (short)3960;

    }

    /**
     * Table-driven 16-bit check over size bytes starting at pos. The running value starts at
     * 0xFFFF, and for each byte it is shifted right by 8 and XORed with a table entry. The result
     * is then inverted and has its two bytes swapped, so writing the high byte first puts the
     * unswapped low byte first on the wire.
     */
    private static short getChecksum(byte[] buffer,int pos,int size)
    {
        int _result = 65535;
        for (int i=0; i<size; i++){
            byte n = buffer[pos+i];
            // The short cast sign-extends values with bit 15 set, so the next line masks back to
            // 16 bits; without that, the next >>8 would shift in ones.
            _result = (short)((_result>>8) ^ fcsTable_[(_result ^ n)&0xFF]);
            _result &= 0xffff;
        }
        // Ones' complement of the 16-bit value; with size 0 the start value 0xFFFF becomes 0, and
        // so does the returned result.
        _result ^= 65535;
        // Swaps the two bytes: for 0x1234, (0x123400 + 0x12) cast to short is 0x3412.
        _result = (short)((_result<<8) + (_result>>8));
        return (short)_result;
    }

    /**
     * Bit 0 set marks the last byte of an address; sign extension of a byte argument does not
     * change bit 0.
     */
    static boolean odd(int x){
        if ((x&0x1) != 0) return true;
        return false;
    }

    /**
     * Reads one address starting at index. Size counts bytes up to and including the first one
     * with bit 0 set, and each byte contributes its upper seven bits. If the array ends first, or
     * Size is not 1, 2 or 4, Upper and Lower stay 0 while Size still holds the count that callers
     * use to advance.
     */
    static FrameAddress frameBytesToFrameAddress(byte[] pduBytes,int index){
        FrameAddress _result = new FrameAddress();

        _result.Size =  1;
        // Stops at the first odd byte or past the array end; bytes 0x02 0x23 give Size 2, since
        // 0x02 is even and 0x23 odd.
        while (index+_result.Size-1 < pduBytes.length && !odd(pduBytes[index+_result.Size-1])){
            _result.Size+=1 ;
        }

        _result.Upper = 0;
        _result.Lower = 0;

        // Keeps the switch from reading past the array when the loop ran off the end without
        // finding a last byte.
        if (index+_result.Size > pduBytes.length)
            return _result;

        switch (_result.Size){
            case 1 : {
                _result.Upper = (short)((pduBytes[index]&0xFF)>>1);
            } break;
            case 2 : {
                _result.Upper = (short)((pduBytes[index]&0xFF)>>1);
                // For bytes 0x02 0x23 this gives Upper 1 and Lower 0x11.
                _result.Lower = (short)((pduBytes[index+1]&0xFF)>>1);
            } break;
            case 4 : {
                // The four-byte form joins two 7-bit groups into each part: bytes 0x02 0x04 give
                // Upper (1<<7)|2 = 130.
                _result.Upper = (short)((((pduBytes[index]&0xFF)>>1)<<7) | ((pduBytes[index+1]&0xFF)>>1));
                _result.Lower = (short)((((pduBytes[ index+2]&0xFF)>>1)<<7) |  ((pduBytes[index+3]&0xFF)>>1));
            } break;
            default : {

            }
        }
        index += _result.Size;
        return _result;
    }

    /**
     * Inverse of frameBytesToFrameAddress: each 7-bit group is shifted left by one, and bit 0 is
     * set only on the final byte, so Upper 1, Lower 0x11, Size 2 become 0x02 0x23. Returns null
     * for any Size other than 1, 2 or 4.
     */
    static byte[] frameAddressToByteStr(FrameAddress _frameAddress){

        byte [] _result = null;

        switch (_frameAddress.Size){
            case 1 : {
                _result = new byte[] {(byte)((_frameAddress.Upper<<1) | 0x01)};
            } break;
            case 2 : {
                _result = new byte[] {(byte)(_frameAddress.Upper<<1), (byte)((_frameAddress.Lower<<1)|1)};
            } break;
            case 4 : {
                // Upper 130 becomes 0x02 0x04; each part must fit in 14 bits, because the byte
                // cast drops anything above that.
                _result = new byte[] {
                        (byte)((_frameAddress.Upper>>7)<<1),
                        (byte)((_frameAddress.Upper&0x7F)<<1),
                        (byte)((_frameAddress.Lower>>7)<<1),
                        (byte)((_frameAddress.Lower&0x7F)<<1 | 0x01)
                };
            } break;
            default : {
            }
        }
        return _result;
    }

    /* CTOR, with default values (empty Frame in fact)*/
    public Frame(){
        // Both addresses refer to the shared NullFrameAddress, whose Size is 0.
        this(FrameKind.Unknown,NullFrameAddress,NullFrameAddress,(byte) 0,(byte) 0);
    }

    /* CTOR */
    public Frame(FrameKind kind,FrameAddress srcAddress, FrameAddress dstAddress,byte RSN,byte SSN){

        // Stores the given addresses without copying, so later changes to those FrameAddress
        // objects show in this frame.
        this.Kind=kind;
        this.Segmented=false;
        this.SrcAddress=srcAddress;
        this.DstAddress=dstAddress;
        this.RSequenceNr=RSN;
        this.SSequenceNr=SSN;
        this.PollFinal = true;
        this.Data=null;
    }

    /*
        Methods
    */
    @Override
    public String toString(){

        // Shows addresses, kind, segmented flag, sequence numbers and poll/final bit; Data is not
        // printed.
        return String.format("Frame(%s->%s, %s-%s, %d:%d, %s)",
                SrcAddress,DstAddress,Kind,Segmented,RSequenceNr, SSequenceNr, PollFinal);
    }

    /*
        Decode a received PDU frame converting it to a local Frame
    */
    @SuppressWarnings("UnusedAssignment")
    public void setFromPduByteStr(byte[] pduBytes) throws EzHdlcException {
        // Checks run in wire order: minimum length, opening flag, type nibble, then the 11-bit
        // length, which must count every byte except the two flags. A 9-byte array, for example,
        // must carry length 7 as 0xA0 0x07.
        if (pduBytes.length<3)
            throwFrameException("Illegal length " + Integer.toString(pduBytes.length));
        if (pduBytes[0] != Frame.HDLCFrameFlag)
            throwFrameException("Illegal opening flag");
        // Since both sides are sign-extended the same way, first format bytes 0xA0 through 0xAF
        // pass and any other is rejected.
        if ((pduBytes[1] & Frame.FrameTypeMask) != Frame.FrameTypeValue)
            throwFrameException("Illegal frame type");
        this.Segmented = (pduBytes[1]&Frame.SegmentationMask)==Frame.SegmentationMask;
        // Bits 0-2 of byte 1 are the high part: 0xA1 0x02 gives 1*256 + 2 = 258. Masking byte 2
        // with 0xFF keeps values above 127 positive.
        int _length = (((pduBytes[1]&Frame.LengthMask))* 256)+(pduBytes[2] & 0xFF);
        if (_length != pduBytes.length-2) // -2 because we don't take in account opening and closing Flags
            throwFrameException("Illegal length "+ Integer.toString(_length));
        //
        int _index = 3;
        // Destination precedes source, and each returned Size moves _index past that address.
        this.DstAddress =Frame.frameBytesToFrameAddress(pduBytes,_index);
        _index += this.DstAddress.Size;
        this.SrcAddress =Frame.frameBytesToFrameAddress(pduBytes,_index);
        _index += this.SrcAddress.Size;
        // control byte, HCS and closing flag must follow the addresses
        if (_index + 4 > pduBytes.length)
            throwFrameException("Illegal address");

        // The post-increment leaves _index on the first HCS byte.
        byte _control = pduBytes[_index++];

        if ((_control & 0x01) == 0){  //I-Frame
            this.Kind=FrameKind.I;
            this.SSequenceNr  = (byte)((_control>>1) & 0x07);
            this.RSequenceNr  = (byte)((_control>>5) & 0x07);
        }
        else {
            // Low nibble 1 or 5 selects RR or RNR and keeps the receive number. Every other
            // control byte with bit 0 set is matched as an unnumbered frame.
            switch (_control&0xF){
                case 0x01 : { //RR Frame
                    this.Kind=FrameKind.RR;
                    this.RSequenceNr  = (byte)((_control>>5) &0x07);

                } break;
                case 0x05 : { //RNR Frame
                    this.Kind=FrameKind.RNR;
                    this.RSequenceNr  =(byte) ((_control>>5) & 0x07);
                } break;
                default : {
                    // Masking with 0xEF clears the poll/final bit before matching, so 0x93 and
                    // 0x83 both decode as SNRM; any unmatched value throws.
                    switch (_control&0xEF){
                        case 0x83 : { //SNRM Frame
                            this.Kind=FrameKind.SNRM;
                        } break;
                        case 0x63: { //UA Frame
                            this.Kind=FrameKind.UA;
                        } break;
                        case 0x0F: { //DM Frame
                            this.Kind=FrameKind.DM;
                        } break;
                        case 0x03: { //UI Frame
                            this.Kind=FrameKind.UI;
                        } break;
                        case 0x43: { //DISC Frame
                            this.Kind=FrameKind.DISC;
                        } break;
                        case 0x87: { //FRMR Frame
                            this.Kind=FrameKind.FRMR;
                        } break;
                        default : {
                            throwFrameException("Illegal frame kind");
                        } break;

                    };
                } break;

            };
        }

        this.PollFinal = (_control&0x10) != 0;

        // The HCS covers format, addresses and control, which are bytes 1 through _index-1.
        short _computedHCS = getChecksum(pduBytes,1,_index-1);
        // Stored bytes are read high first, matching the swapped value getChecksum returns and the
        // order getPDUByteStream writes.
        short _frameHCS = (short)((pduBytes[_index]<<8) | (pduBytes[_index+1]&0xFF));

        if ( _computedHCS != _frameHCS)
            throwFrameException("Illegal HCS");

        _index +=2;
        // Data is taken only when at least three bytes follow the HCS, for data, two FCS bytes and
        // the closing flag. With exactly three, Data becomes an empty array and the FCS is still
        // checked.
        if ((pduBytes.length - (_index+2))>0){
            ByteArrayOutputStream _byteStream = new ByteArrayOutputStream();
            // Copies everything between the HCS and the last three bytes, which are the FCS and
            // the closing flag.
            _byteStream.write(pduBytes,_index,pduBytes.length - _index - 3);
            this.Data = _byteStream.toByteArray();
            _index += _byteStream.size();
            // The FCS covers bytes 1 through length-4, which is everything between the opening
            // flag and the FCS, HCS included.
            _computedHCS = getChecksum(pduBytes,1,pduBytes.length-4);
            _frameHCS = (short)((pduBytes[_index]<<8) | (pduBytes[_index+1]&0xFF));
            if ( _computedHCS != _frameHCS)
                throwFrameException("Illegal FCS");
            _index +=2;
        }
        else
            this.Data= null;

        // Reads the byte right after the HCS, or after the FCS when data was present, and requires
        // it to be the flag.
        if (pduBytes[_index] != Frame.HDLCFrameFlag)
            throwFrameException("Illegal closing flag");
    }

    /*
        "compile" a frame info in a PDU frame
    */
    @SuppressWarnings("UnusedAssignment")
    public byte[] getPDUByteStream(){
        // Builds the frame in wire order: flag, format field, destination, source, control, HCS,
        // then data and FCS when Data is non-null, and the closing flag. Each check is computed
        // over the bytes already written, skipping the opening flag.
        ByteArrayOutputStream _result = new ByteArrayOutputStream();
        short w ;
        byte [] _srcAddrStr = null,_dstAddrStr=null;
        byte _control = 0;

        _result.write(Frame.HDLCFrameFlag);

        _srcAddrStr = Frame.frameAddressToByteStr(this.SrcAddress);
        _dstAddrStr = Frame.frameAddressToByteStr(this.DstAddress);

        // The byte value -96 shifted by 8 is -24576, which is 0xA000 as a short, so the type
        // nibble lands in the top byte.
        short _formatField = Frame.FrameTypeValue<<8;
        if (this.Segmented) _formatField |= 0x0800;
        // The length counts all bytes but the flags: addresses plus 2 format, 1 control and 2 HCS
        // bytes, plus the data and 2 FCS bytes when Data is set. One-byte addresses without data
        // give 2+5 = 7, so the field is 0xA007 for a 9-byte frame. The mask keeps 11 bits.
        if (this.Data != null)
            _formatField |= (short)((( _srcAddrStr.length + _dstAddrStr.length + this.Data.length) + 7) & 0x007ff);
        else
            _formatField |= (short)((( _srcAddrStr.length + _dstAddrStr.length) + 5) & 0x007ff);

        // Builds the control byte before the poll/final bit is added. Unknown matches no case and
        // leaves it 0. Sequence numbers are shifted without masking, so they must be 0-7 to stay
        // within their bits.
        switch (this.Kind){
            case I : {
                _control =(byte)( (this.RSequenceNr<<5) + (this.SSequenceNr<<1)); // I-Frame
            } break;
            case RR : {
                _control =(byte)( (this.RSequenceNr<<5) + 0x01); // RR-Frame
            } break;
            case RNR : {
                _control =(byte)( (this.RSequenceNr<<5) + 0x05); // RNR-Frame
            } break;
            case DISC : {
                _control = 0x43; // DISC-Frame
            } break;
            case DM : {
                _control = 0x0F; // DM-Frame
            } break;
            case FRMR : {
                _control = (byte)0x87; // FRMR-Frame
            } break;
            case SNRM : {
                _control = (byte)0x83; // SNRM-Frame
            } break;
            case UA : {
                _control = 0x63; // UA-Frame
            } break;
            case UI : {
                _control = 0x03; // UI-Frame
            } break;
        }

        // With RSN 1 and SSN 1, the I-frame control 0x22 becomes 0x32 here, which decodes back to
        // the same numbers.
        if (this.PollFinal) _control |= 0x10;

        // The format field goes out high byte first, as setFromPduByteStr reads it.
        _result.write( (byte)(_formatField>>8) );
        _result.write((byte)(_formatField&0x00ff));

        // Destination is written before source, the order the decoder reads them.
        _result.write(_dstAddrStr,0,_dstAddrStr.length);
        _result.write(_srcAddrStr,0,_srcAddrStr.length);

        _result.write(_control);

        // The HCS covers everything after the opening flag so far: format, addresses and control.
        w = getChecksum(_result.toByteArray(),1,_result.size()-1);

        // The high byte of the swapped value goes first, matching the decoder's read order.
        _result.write( (byte)(w>>8) );
        _result.write( (byte)(w&0x00ff) );

        if (this.Data != null) {
            _result.write(this.Data,0,this.Data.length);
            // The FCS spans format through data, including the HCS just written, which matches the
            // decoder's range of 1 to length-4.
            w = getChecksum( _result.toByteArray(),1,_result.size()-1);
            _result.write( (byte)(w>>8) );
            _result.write( (byte)(w&0x00ff) );
        }
        _result.write(Frame.HDLCFrameFlag);
        return _result.toByteArray();
    }

    /**
     * Wraps the message in an EzHdlcException of kind Frame, which adds the prefix
     * "EzHdlcException(Frame) - ". It always throws, so a caller stops at its first failed check.
     */
    private void throwFrameException(String message) throws EzHdlcException {
        throw new EzHdlcException(message,EzHdlcException.EzHdlcExceptionKind.Frame);
    }
}
