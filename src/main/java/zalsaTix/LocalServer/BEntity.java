package zalsaTix.LocalServer;

import java.util.Arrays;
import java.util.Objects;

/**
 * One action of a box, and its entry in the log. A record's BEntity names it by table and key,
 * which is what equals and hashCode compare.
 */
public class BEntity {
    public ActionType ActionType;
    public String TableName;
    public Object Key;
    public Object Value;
    public int Length;
    public long AppID;

    public BEntity() {
    }

    public BEntity(ActionType type, String tableName, Object key, Object value) {
        this.ActionType = type;
        this.TableName = tableName;
        this.Key = key;
        this.Value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BEntity)) {
            return false;
        }
        BEntity o = (BEntity) obj;
        return Objects.equals(TableName, o.TableName) && Objects.deepEquals(Key, o.Key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(TableName) * 31 + Arrays.deepHashCode(new Object[] { Key });
    }
}
