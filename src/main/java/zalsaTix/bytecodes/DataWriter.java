/*
 * Declares typed writes onto a seekable buffer, from single bytes and numbers up to strings,
 * dates, UUIDs, decimals, blocks and value kinds; a reader has to take the values back in the
 * order they were written.
 */
package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.UUID;

public interface DataWriter extends SeekableStream {
    void writeLength(int length);

    void writeStorage(Block storageInfo);

    void writeKind(ValueKind valueType);

    /**
     * Unlike the other writes, this one returns a boolean.
     */
    boolean writeBool(boolean value);

    void writeDecimal(BigDecimal value);

    void writeBigInteger(BigInteger value);

    void writeDate(Date value);

    void writeUuid(UUID value);

    void writeString(String value) throws RuntimeException;

    void writeLong(long value);

    void writeInt(int value);

    void writeShort(short value);

    void writeChar(char value);

    void writeBytes(byte[] data);

    void writeRange(byte[] data, int offset, int length);

    void writeShorts(short[] values, int offset, int length);

    void writeByte(byte value);

    void writeFlag(boolean value);

    void writeFloat(float value);

    void writeDouble(double value);
}
