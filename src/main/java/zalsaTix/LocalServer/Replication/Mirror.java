/*
 * Appends replication messages to a file opened through FileLayer. Create opens the layer for a
 * file named directly or derived from an address. write packs the raw bytes of several BoxData
 * into one BoxMessage and writes it, and close disposes the layer and config.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.bytecodes.BoxMessage;
import zalsaTix.bytecodes.Disposer;
import zalsaTix.bytecodes.FileLayer;

import java.io.Closeable;

public class Mirror implements Closeable {

    public static Mirror Create(long address) {
        return Create(new BoxFileStreamConfig(), address);
    }

    public static Mirror Create(DatabaseConfig config, long address) {
        return Create(config, DatabaseConfig.GetNameByAddrDefault(address));
    }

    public static Mirror Create(DatabaseConfig config, String name) {
        RunGC();

        Mirror dbq = new Mirror();
        dbq.flayer = FileLayer.open(config, name, null);
        dbq.config = config;
        return dbq;
    }

    private FileLayer flayer;

    private DatabaseConfig config;

    /**
     * All given messages go out in a single write, in argument order.
     */
    public void write(BoxData... data) {
        BoxMessage msg = BoxMessage.fromBytes(BoxData.Convert(data));
        this.flayer.write(msg);
    }

    @Override
    public void close() {
        this.flayer = Disposer.dispose(this.flayer);
        this.config = Disposer.dispose(this.config);
        RunGC();
    }

    static void RunGC() {
    }
}
