/*
 * Carries a photo's raw byte array, held exactly as given without a copy.
 */
package elritec.apps.oneminute.events;

public class PhotoTakenEvent {
    private final byte[] mData;


    public PhotoTakenEvent(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }

}
