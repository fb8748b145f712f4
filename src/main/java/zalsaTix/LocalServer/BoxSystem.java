/*
 * Groups static helpers used across the local server. TypeConvert builds maps and Object arrays
 * from loose argument lists, and CPerformance prints messages and stack traces behind a flag and a
 * lock. DBDebug deletes a database's files and times code, and Lock runs a task under a monitor.
 * The performance instance and the DBDebug stopwatch are static, so every caller shares the same
 * flag and the same start time.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.Replication.QBuffer;
import zalsaTix.bytecodes.FileCopier;
import zalsaTix.bytecodes.MapFactory;
import zalsaTix.bytecodes.SwapFileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BoxSystem {

    public static class TypeConvert {

        /**
         * Returns the same object when it is already a HashMap, so later changes to the result
         * reach the caller's map; any other Map is copied.
         */
        public static HashMap<String, Object> ToHashMap(
                Map<String, Object> protoType) {
            if (protoType instanceof HashMap) {
                return (HashMap<String, Object>) protoType;
            }
            return new HashMap<String, Object>(
                    protoType);
        }

        /**
         * Reads proto as alternating name and value; for example, ("a", 1, "b", 2) puts a=1 and
         * b=2. A repeated name keeps its last value, an odd count throws on the final name, and a
         * non-String name fails the cast.
         */
        private static Map<String, Object> amap(Map<String, Object> map,
                Object... proto) {
            for (int i = 0; i < proto.length; i += 2) {
                map.put((String) proto[i], proto[i + 1]);
            }
            return map;
        }

        /**
         * A single argument is treated as a whole source: a Map is copied and any other object is
         * converted by MapFactory.toMap. Otherwise the arguments are name/value pairs, and no
         * arguments give an empty map.
         */
        public static HashMap<String, Object> map(Object... proto) {
            if (proto.length == 1) {
                Object ptype = proto[0];
                if (ptype instanceof Map) {
                    return new HashMap<String, Object>((Map<String, Object>) ptype);
                }
                return MapFactory.toMap(ptype);
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            return (HashMap<String, Object>) amap(map, proto);
        }

        /**
         * Uses a LinkedHashMap so that iteration follows the argument order.
         */
        public static LinkedHashMap<String, Object> linkedmap(Object... proto) {
            return (LinkedHashMap<String, Object>) amap(
                    new LinkedHashMap<String, Object>(), proto);
        }

        public static Object[] array() {
            return new Object[0];
        }

        public static Object[] array0(Object[] ps) {
            return ps;
        }

        /**
         * An Iterable argument is expanded into its elements rather than wrapped as a single
         * element.
         */
        public static Object[] array1(Object p1) {
            if (p1 instanceof Iterable) {
                return array3((Iterable<?>) p1);
            }

            return new Object[]{p1};
        }

        /**
         * Copies ps into an array one longer and appends p2; for example, {1, 2} and 3 give {1, 2,
         * 3}, and ps itself is left unchanged.
         */
        public static Object[] array2(Object[] ps, Object p2) {
            Object[] nps = new Object[ps.length + 1];
            System.arraycopy(ps, 0, nps, 0, ps.length);
            nps[nps.length - 1] = p2;
            return nps;
        }

        public static Object[] array3(Iterable<?> e3) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object v : e3) {
                list.add(v);
            }
            return list.toArray();
        }
    }

    public static class CPerformance {

        /**
         * Print writes only while this is set; it starts false.
         */
        public boolean PrintEnable = false;

        public CPerformance() {
        }

        public void Print(String message) {
            if (PrintEnable) {
                String now = new Date().toString();
                System.out.println(message + " - " + now);
            }
        }

        /**
         * Held while printing, so that traces passed to CallUnhandledException from several
         * threads do not interleave.
         */
        private Object unhandledlocked = new Object();

        public void CallUnhandledException(Object sender, Throwable ex) {
            if (ex == null) {
                return;
            }
            synchronized (unhandledlocked) {
                ex.printStackTrace();
            }
        }

        public Object ChangeType(Object proto, Class<?> type) {
            return null;
        }

        /**
         * Replaces each {i} placeholder with args[i] as text; for example, ("{0}-{1}", "a", 2)
         * gives "a-2". A null argument prints as null, and placeholders with no matching argument
         * stay as they are.
         */
        public String MessageFormat(String frm, Object... args) {
            if (frm == null) {
                return "";
            }
            if (args == null || args.length < 1) {
                return frm;
            }
            for (int i = 0; i < args.length; ++i) {
                frm = frm.replace("{" + i + "}", args[i] + "");
            }
            return frm;
        }
    }

    public static CPerformance performance = new CPerformance();

    public static final class DBDebug {

        public static boolean DeleteDBFiles(long... adds) {
            boolean result = true;
            for (long a : adds) {
                result &= DeleteDBFiles(a);
            }
            return result;
        }

        public static boolean DeleteDBFiles(long add) {
            return DeleteDBFiles(DatabaseConfig.GetNameByAddrDefault(add));
        }

        /**
         * Removes the fragment, swap and main files, then the replication buffer and its swap
         * file. The non-short-circuit & runs every delete even after one fails, and the result is
         * true only if all of them succeed.
         */
        public static boolean DeleteDBFiles(String DBName) {
            boolean result = true
                    & Delete(FileCopier.fragmentPath(DBName))
                    & Delete(SwapFileStore.swapFileName(DBName))
                    & Delete(DBName);
            String bufferName = QBuffer.GetBufferName(DBName);
            return result
                    & Delete(SwapFileStore.swapFileName(bufferName))
                    & Delete(bufferName);
        }

        /**
         * Names are resolved against BoxFileStreamConfig.RootPath, and a file that does not exist
         * counts as deleted.
         */
        private static boolean Delete(String name) {
            name = BoxFileStreamConfig.RootPath + name;
            File file = new File(name);
            if (file.exists()) {
                return file.delete();
            }
            return true;
        }

        /**
         * Shared start time in milliseconds; StopWatch measures from the most recent StartWatch by
         * any caller.
         */
        static long dt = 0;

        public static long StartWatch() {
            dt = System.currentTimeMillis();
            return dt;
        }

        public static long StopWatch() {
            return System.currentTimeMillis()
                    - dt;
        }

        /**
         * Compares references only, so equal but distinct objects give false.
         */
        public static boolean Equals(Object a, Object b) {
            if (a == b) {
                return true;
            }
            return false;
        }
    }

    private final static Object defaultLocked = new Object();

    /**
     * A null lock object falls back to one shared private monitor, so all such calls run one at a
     * time.
     */
    public final static void Lock(Runnable run, Object lockedObject) {
        if (lockedObject == null) {
            lockedObject = defaultLocked;
        }
        synchronized (lockedObject) {
            run.run();
        }
    }
}
