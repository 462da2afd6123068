/*
 * Plain stand-in for the outside network and billing SDK's Decoder: decode hands back,
 * as an Integer at [1], the key byte that the loaded file (/dcn.bin) holds.
 */
package unnamed;

public final class Decoder {
    public final State state = new State();

    public static final class State {
        public final Object source = "dcn";
    }

    public Object[] decode(Stream stream, Object options) {
        return new Object[] {stream, new Integer(stream.data[0])};
    }
}
