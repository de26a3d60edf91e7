/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package jp.gr.java_conf.kino.walkroid;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "jp.gr.java_conf.kino.walkroid.permission.C2D_MESSAGE";
        public final static String WRITE_LOG = "jp.gr.java_conf.kino.walkroid.permission.WRITE_LOG";
    }
}
