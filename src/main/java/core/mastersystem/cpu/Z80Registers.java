/*
 * Holds the Z80 register file as plain ints: the main 8-bit registers with their alternate bank,
 * index registers, stack pointer, program counter, interrupt mode, refresh, interrupt vector and
 * the two interrupt flip-flops. Pair accessors join or split two 8-bit fields as one 16-bit value,
 * and the exchange methods swap the main bank with the alternate one. saveState writes every field
 * in a fixed order, and loadState reads that same order and then masks each field back to its
 * width.
 */
package core.mastersystem.cpu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Z80Registers {
    /**
     * Fields are ints, so they can briefly hold values wider than 8 bits; the pair setters, public
     * getters and mask() cut them back.
     */
    int a; int f; int b; int c; int d; int e; int h; int l;
    int aAlt; int fAlt; int bAlt; int cAlt; int dAlt; int eAlt; int hAlt; int lAlt;
    int ix; int iy; int sp; int pc; int im; int r; int i;
    boolean iff1; boolean iff2;
    /**
     * Every register is zeroed except sp, which starts at 0xdff0, and both interrupt flip-flops
     * start cleared.
     */
    void reset() { a=f=b=c=d=e=h=l=0; aAlt=fAlt=bAlt=cAlt=dAlt=eAlt=hAlt=lAlt=0; ix=iy=0; sp=0xdff0; pc=0; im=0; r=0; i=0; iff1=iff2=false; }
    /**
     * The first register is the high byte, so a=0x12 and f=0x34 give af()=0x1234.
     */
    int af() { return ((a&255)<<8)|(f&255); } int bc() { return ((b&255)<<8)|(c&255); } int de() { return ((d&255)<<8)|(e&255); } int hl() { return ((h&255)<<8)|(l&255); }
    /**
     * Bits above 16 are dropped, so hl(0x1ABCD) sets h=0xAB and l=0xCD.
     */
    void af(int v) { a=(v>>>8)&255; f=v&255; } void bc(int v) { b=(v>>>8)&255; c=v&255; } void de(int v) { d=(v>>>8)&255; e=v&255; } void hl(int v) { h=(v>>>8)&255; l=v&255; }
    /**
     * Only A and F are swapped here; exchangeMain swaps B, C, D, E, H and L.
     */
    void exchangeAf() { int ta=a,tf=f; a=aAlt; f=fAlt; aAlt=ta; fAlt=tf; }
    void exchangeMain() { int tb=b,tc=c,td=d,te=e,th=h,tl=l; b=bAlt; c=cAlt; d=dAlt; e=eAlt; h=hAlt; l=lAlt; bAlt=tb; cAlt=tc; dAlt=td; eAlt=te; hAlt=th; lAlt=tl; }
    /**
     * Getters mask on read, so callers always see unsigned values of the register's width.
     */
    public int getPc() { return pc & 0xFFFF; }
    public int getSp() { return sp & 0xFFFF; }
    public int getA() { return a & 0xFF; }
    public int getF() { return f & 0xFF; }
    public int getB() { return b & 0xFF; }
    public int getC() { return c & 0xFF; }
    public int getD() { return d & 0xFF; }
    public int getE() { return e & 0xFF; }
    public int getH() { return h & 0xFF; }
    public int getL() { return l & 0xFF; }
    public int getIx() { return ix & 0xFFFF; }
    public int getIy() { return iy & 0xFFFF; }
    /**
     * The layout is 23 ints followed by 2 booleans, 94 bytes in all, with i before r before im;
     * loadState must read this exact order.
     */
    byte[] saveState() { try { var bytes=new ByteArrayOutputStream(); var o=new DataOutputStream(bytes); o.writeInt(a); o.writeInt(f); o.writeInt(b); o.writeInt(c); o.writeInt(d); o.writeInt(e); o.writeInt(h); o.writeInt(l); o.writeInt(aAlt); o.writeInt(fAlt); o.writeInt(bAlt); o.writeInt(cAlt); o.writeInt(dAlt); o.writeInt(eAlt); o.writeInt(hAlt); o.writeInt(lAlt); o.writeInt(ix); o.writeInt(iy); o.writeInt(sp); o.writeInt(pc); o.writeInt(i); o.writeInt(r); o.writeInt(im); o.writeBoolean(iff1); o.writeBoolean(iff2); return bytes.toByteArray(); } catch (IOException ex) { throw new IllegalStateException(ex); } }
    /**
     * A short array ends in EOFException, reported as IllegalArgumentException, and any fields
     * read before that point keep their new values.
     */
    void loadState(byte[] state) { try { var in=new DataInputStream(new ByteArrayInputStream(state)); a=in.readInt(); f=in.readInt(); b=in.readInt(); c=in.readInt(); d=in.readInt(); e=in.readInt(); h=in.readInt(); l=in.readInt(); aAlt=in.readInt(); fAlt=in.readInt(); bAlt=in.readInt(); cAlt=in.readInt(); dAlt=in.readInt(); eAlt=in.readInt(); hAlt=in.readInt(); lAlt=in.readInt(); ix=in.readInt(); iy=in.readInt(); sp=in.readInt(); pc=in.readInt(); i=in.readInt(); r=in.readInt(); im=in.readInt(); iff1=in.readBoolean(); iff2=in.readBoolean(); mask(); } catch (IOException ex) { throw new IllegalArgumentException("Estado Z80 incompatible", ex); } }
    /**
     * Limits r to 7 bits and im to the range 0 to 3.
     */
    private void mask() { a&=0xFF; f&=0xFF; b&=0xFF; c&=0xFF; d&=0xFF; e&=0xFF; h&=0xFF; l&=0xFF; aAlt&=0xFF; fAlt&=0xFF; bAlt&=0xFF; cAlt&=0xFF; dAlt&=0xFF; eAlt&=0xFF; hAlt&=0xFF; lAlt&=0xFF; ix&=0xFFFF; iy&=0xFFFF; sp&=0xFFFF; pc&=0xFFFF; i&=0xFF; r&=0x7F; im&=3; }
}
