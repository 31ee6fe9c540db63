/*
 * Passes its array to BytePayloadBase and defines the empty payload as ByteConverter's conversion
 * of an empty string.
 */
package app.payload;

final class BytePayloadTwo extends BytePayloadBase {

    BytePayloadTwo(final byte[] OFFspring) {
        super(OFFspring);
    }

    @Override
    protected final byte[] emptyPayload() {
        return ByteConverter.toBytes("");
    }
}
