/*
 * Plain stand-in for the outside network and billing SDK's Stream: the bytes Loader read.
 */
package unnamed;

public final class Stream {
    final byte[] data;

    Stream(byte[] data) {
        this.data = data;
    }
}
