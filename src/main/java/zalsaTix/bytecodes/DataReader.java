package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.UUID;

/**
 * Typed reads over a seekable buffer; TableSchema reads fields in exactly the order DataWriter
 * wrote them.
 */
public interface DataReader extends SeekableStream {
    Block readBlock();

    ValueKind readKind();

    boolean readFlag();

    BigDecimal readDecimal();

    BigInteger readBigInteger();

    Date readDate();

    UUID readUuid();

    String readString() throws RuntimeException;

    long readLong();

    int readInt();

    short readShort();

    char readChar();

    byte[] readBytes(int count);

    void readInto(byte[] buffer, int offset, int length);

    int readShorts(short[] values, int offset);

    byte readByte();

    boolean readBool();

    float readFloat();

    double readDouble();
}
