/**
 * Around loading: each call frees what it can.
 */
public final class Loader {

    static void startLoad() {
        Platform.collectGarbage();
    }

    static void finishLoad() {
        Platform.collectGarbage();
    }
}
