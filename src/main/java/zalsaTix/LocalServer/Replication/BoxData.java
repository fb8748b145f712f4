/*
 * Turns one replication message, held as raw bytes, into database changes. getActions parses the
 * bytes into a BoxMessage, optionally copies header fields into a caller's Socket, and replaces
 * each entity's Value with decoded content or null. masterReplicate replays selected actions
 * through one Box and commits once, while slaveReplicate hands the raw byte arrays straight to a
 * local box commit.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.LocalServer.BEntity;
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.Database;
import zalsaTix.LocalServer.LocalDatabaseServer;
import zalsaTix.bytecodes.BoxMessage;
import zalsaTix.bytecodes.Disposer;
import zalsaTix.bytecodes.Block;
import zalsaTix.bytecodes.EntityList;

public final class BoxData {

    private final byte[] data;
    
    public BoxData(byte[] data) {
        this.data = data;
    }

    public byte[] toBytes() {
        return this.data;
    }

    public Iterable<BEntity> getActions() {
        return getActions(null);
    }

    /**
     * Parses the stored bytes afresh on each call. When outSocket is non-null it receives the
     * source, destination and ID from the message header. A message without an entity list yields
     * an empty list rather than null.
     */
    public Iterable<BEntity> getActions(Socket outSocket) {
        BoxMessage msg = BoxMessage.fromBytes(this.data, true);
        EntityList<BEntity> actionList = msg.entities;
        if (outSocket != null) {
            outSocket.SourceAddress = msg.header.SourceAddress;
            outSocket.DestAddress = msg.header.DestAddress;
            outSocket.ID = msg.header.ID;
        }
        if (actionList == null) {
            return new EntityList<BEntity>();
        }
        for (BEntity v : actionList) {
            // AppID is taken from the block address before the switch below overwrites Value,
            // which loses the block reference.
            if (v.Value instanceof Block) {
                v.AppID = ((Block) v.Value).address;
            }
            switch (v.ActionType.Ord) {
                case 6:
                case 11:
                case 15:
                    v.Value = null;
                    break;

                case 7:
                case 8:
                case 9:
                case 12:
                case 14:
                    // Ordinals 7, 8, 9, 12 and 14 read the referenced block through the message's
                    // reader and decode it. Every other ordinal leaves Value null.
                    v.Value = msg.reader.read((Block) v.Value).load(null).decode();
                    break;
                default:
                    v.Value = null;
            }
        }
        return actionList;
    }

    public CommitResult slaveReplicate(Database self) {
        return slaveReplicate(self, this);
    }

    public CommitResult masterReplicate(Database self) {
        return masterReplicate(self, this);
    }

    public static CommitResult masterReplicate(Database self, BoxData... data) {

        return masterReplicate(self, Long.MAX_VALUE, data);
    }

    /**
     * The Box is opened lazily, only once a message actually holds actions, so a batch of empty
     * messages never touches the database and returns OK. Only ordinals 6 to 9 are applied.
     * Actions from all messages go into one commit, and the box is disposed in finally even if
     * commit throws.
     */
    public static CommitResult masterReplicate(Database self, long dest, BoxData... data) {
        if (data == null || data.length < 1) {
            return CommitResult.OK;
        }
        Box box = null;
        try {
            for (BoxData bl : data) {
                EntityList entities = (EntityList) bl.getActions();

                if (entities != null && entities.size() > 0) {
                    box = (box == null ? self.cube(dest) : box);

                    for (BEntity e : (EntityList<BEntity>) entities) {
                        switch (e.ActionType.Ord) {
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                box.Action(e);
                                break;
                            default:
                                break;
                        }

                    }
                }
            }
            if (box != null) {
                return box.commit();
            }
        } finally {
            box = Disposer.dispose(box);
        }
        return CommitResult.OK;
    }

    protected static byte[][] Convert(BoxData[] data) {
        byte[][] vv = new byte[data.length][];
        for (int i = 0; i < data.length; i++) {
            vv[i] = data[i].toBytes();
        }
        return vv;
    }

    /**
     * Commits all raw messages as one batch. The cast requires cube() to return a
     * LocalDatabaseServer.LocalBox, and the box is closed whether commit succeeds or throws.
     */
    public static CommitResult slaveReplicate(Database self, BoxData... data) {
        if (data == null || data.length < 1) {
            return CommitResult.OK;
        }
        LocalDatabaseServer.LocalBox box = (LocalDatabaseServer.LocalBox) self.cube();
        try {
            return box.commit(Convert(data));
        } finally {
            box.close();
        }
    }

}
