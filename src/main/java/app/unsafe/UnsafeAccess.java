package app.unsafe;

import J.N_2;

/**
 * Every method is a static pass-through: arguments go to N_2 unchanged and in the same order, and
 * any result comes back as is. Nothing here checks ranges, nulls or lengths, so callers get
 * whatever N_2 does with such input.
 */
public abstract class UnsafeAccess {
    /**
     * Compile-time constant: javac inlines it into callers, so changing it has no effect on
     * classes compiled against the old value until they are rebuilt.
     */
    public static final boolean ENABLE_CHECKS = false;
    /**
     * The same inlining rule as ENABLE_CHECKS applies here.
     */
    public static final boolean ENABLE_TRACE = false;

    /**
     * Parameter order is part of the contract; writeLongAndInt below takes the same kinds of
     * values with int and long swapped.
     */
    public static final void writeIntAndLong(long j, Object obj, int i, long j2) {
        N_2.MbPIImnU(j, obj, i, j2);
    }

    public static final void writeInt(long j, Object obj, int i) {
        N_2.Mt26m31j(j, obj, i);
    }

    public static final void writeLongAndInt(long j, Object obj, long j2, int i) {
        N_2.MBT1i5cd(j, obj, j2, i);
    }

    public static final void writeLong(long j, Object obj, long j2) {
        N_2.MDpuHJTB(j, obj, j2);
    }

    public static final void writeLongPair(long j, Object obj, long j2) {
        N_2.MiJIMrTb(j, obj, j2);
    }

    public static final void writeLongArray(long j, Object obj, long[] jArr) {
        N_2.MpF$179U(j, obj, jArr);
    }

    public static final void writeObject(long j, Object obj) {
        N_2.MCIk73GZ(j, obj);
    }

    public static final void writeCallSite(long j, Object obj, String str, int i, String str2, String[] strArr) {
        N_2.MyoFZt$2(j, obj, str, i, str2, strArr);
    }

    public static final void resetState() {
        N_2.MJdorYDE();
    }

    public static final void releaseResources() {
        N_2.M6C2IQIc();
    }

    public static final void writeBoolean(long j, Object obj, boolean z) {
        N_2.MS2l1kNx(j, obj, z);
    }

    public static final boolean compareAndSwapArrays(long j, Object obj, Object[] objArr, int[] iArr, int[] iArr2, boolean z) {
        return N_2.MwJCBTMQ(j, obj, objArr, iArr, iArr2, z);
    }

    public static final void cleanUp() {
        N_2.MROCxiBo();
    }

    public static final String getLastError() {
        return N_2.M6xubM8G();
    }

    public static final void setDepth(int i) {
        N_2.Mrxu2pQS(i);
    }

    public static final long readLongAt(Object obj, long j, long j2) {
        return N_2.MA4X1aZa(obj, j, j2);
    }

    public static final void freeMemory(long j) {
        N_2.MMW1G0N1(j);
    }

    public static final void writeIntAndBoolean(long j, Object obj, int i, boolean z) {
        N_2.MpWH3VIr(j, obj, i, z);
    }

    public static final long allocateMemory(long j) {
        return N_2.M135Cu0D(j);
    }

    public static final long hashBytes(byte[] bArr) {
        return N_2.MB3ntV7V(bArr);
    }

    public static final boolean isAccessible(long j, Object obj) {
        return N_2.MjAZnhE4(j, obj);
    }

    public static final void invalidate(long j, Object obj) {
        N_2.M6Dz0nZ5(j, obj);
    }

    public static final boolean replaceString(long j, Object obj, String str, String str2) {
        return N_2.MvHusd1J(j, obj, str, str2);
    }

    /**
     * Twelve positional arguments, several sharing a type; swapping two booleans or ints still
     * compiles, so the order must stay identical to N_2's.
     */
    public static final long createHandle(Object obj, long j, String str, int i, boolean z, boolean z2, boolean z3, int i2, boolean z4, int i3, int i4, long j2) {
        return N_2.MuOIsMvf(obj, j, str, i, z, z2, z3, i2, z4, i3, i4, j2);
    }

    public static final void writeFlag(long j, Object obj, boolean z) {
        N_2.M4znfYdB(j, obj, z);
    }

    public static final void resetField(long j, Object obj) {
        N_2.Mhp54Oqs(j, obj);
    }

    public static final void logEvent(String str, long j, long j2) {
        N_2.M_Gv8TwM(str, j, j2);
    }

    /**
     * The boolean result is returned unchanged; callers must check it themselves.
     */
    public static final boolean compareAndSwapObject(long j, Object obj, Object obj2, int i, int i2) {
        return N_2.MfCxA8r3(j, obj, obj2, i, i2);
    }

    /**
     * Both arguments are plain longs, so a swapped call still compiles; the order must match N_2.
     */
    public static final void copyMemory(long j, long j2) {
        N_2.MrKsqeCD(j, j2);
    }

    public static final boolean tryLock(long j, Object obj, String str) {
        return N_2.M51RPBJe(j, obj, str);
    }

    public static final void logWithLevel(String str, long j, int i, long j2) {
        N_2.MrWG2uUW(str, j, i, j2);
    }

    public static final void clearField(long j, Object obj) {
        N_2.MabZ5m6r(j, obj);
    }

    public static final void logWarning(String str, long j, int i, long j2) {
        N_2.MmyrhqXB(str, j, i, j2);
    }

    public static final void logError(String str, long j, int i, long j2) {
        N_2.M7UXCmoq(str, j, i, j2);
    }

    public static final void logInfo(String str, long j, int i, long j2) {
        N_2.MRlw2LEn(str, j, i, j2);
    }

    public static final void reportException(boolean z, Throwable th) {
        N_2.MLlibBXh(z, th);
    }

    /**
     * The same ordering hazard as copyMemory applies.
     */
    public static final void copyBytes(long j, long j2) {
        N_2.MJcct7gJ(j, j2);
    }

    public static final void freeBlock(long j) {
        N_2.MYwg$x8E(j);
    }

    public static final void flushLog() {
        N_2.MCImhGql();
    }

    public static final void setMode(int i) {
        N_2.MQNVaF2F(i);
    }

    public static final void recordTrace(int i, int i2, boolean z, boolean z2, String str, String str2, long j) {
        N_2.MmnP6i1r(i, i2, z, z2, str, str2, j);
    }

    public static final void putProperty(String str, String str2) {
        N_2.M9XfPu17(str, str2);
    }

    public static final void recordValue(String str, String str2, long j) {
        N_2.Mw73xTww(str, str2, j);
    }

    public static final void setNamedValue(String str, long j) {
        N_2.MffNhCLU(str, j);
    }

    public static final void releaseObject(long j, Object obj) {
        N_2.Ml5G_GLY(j, obj);
    }

    public static final long lookupAddress(String str, long j) {
        return N_2.MwX2YEhL(str, j);
    }

    public static final void registerName(String str, long j) {
        N_2.MHopMqLX(str, j);
    }

    public static final boolean isEnabled() {
        return N_2.MnfJQqTB();
    }

    public static final boolean isValid(long j) {
        return N_2.MdFi6sVQ(j);
    }

    public static final void releaseBlock(long j) {
        N_2.MERCiIV8(j);
    }

    /**
     * Both ints are forwarded without overflow checks; the long result comes straight from N_2.
     */
    public static final long computeOffset(int i, int i2) {
        return N_2.M5_IQXaH(i, i2);
    }

    public static final void writeNamedLong(long j, Object obj, long j2, String str) {
        N_2.MGnQU$47(j, obj, j2, str);
    }

    public static final void writeNamedInt(long j, Object obj, int i, String str) {
        N_2.M0s8NeYn(j, obj, i, str);
    }

    public static final void clearBlock(long j) {
        N_2.MSZPA7qE(j);
    }

    public static final void clearRange(long j, Object obj, int i) {
        N_2.Mg0W7eRL(j, obj, i);
    }
}
