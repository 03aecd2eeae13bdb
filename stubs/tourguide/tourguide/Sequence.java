// Stand-in (stubs/): a small working replacement for the TourGuide library, which no registry serves.
package tourguide.tourguide;

/**
 * Replacement for the TourGuide library's sequence, which no registry serves: the steps of a
 * guide, shown one at a time, with the overlay and pointer a step without its own gets.
 */
public class Sequence {

    // How the guide moves on: OverlayListener leaves it to the overlay's own click listener.
    public enum ContinueMethod {
        OverlayListener
    }

    ChainTourGuide[] mSteps;
    Overlay mDefaultOverlay;
    Pointer mDefaultPointer;
    ContinueMethod mContinueMethod;

    public static class SequenceBuilder {

        private Sequence mSequence = new Sequence();

        public SequenceBuilder add(ChainTourGuide... steps) {
            mSequence.mSteps = steps;
            return this;
        }

        public SequenceBuilder setDefaultOverlay(Overlay overlay) {
            mSequence.mDefaultOverlay = overlay;
            return this;
        }

        public SequenceBuilder setDefaultPointer(Pointer pointer) {
            mSequence.mDefaultPointer = pointer;
            return this;
        }

        public SequenceBuilder setContinueMethod(ContinueMethod continueMethod) {
            mSequence.mContinueMethod = continueMethod;
            return this;
        }

        public Sequence build() {
            return mSequence;
        }
    }
}
