/*
 * Reserves a fixed span of a SeekableStream from its current position. remaining reports the
 * unused room and raises OVER_LIMITED_LENGTH once writes pass the end.
 */
package zalsaTix.bytecodes;

public class SpaceTracker {

	private SpaceTracker() {
	}

	public static final class SpaceReservation {
		final int startPosition;
		final int reservedSize;
		final SeekableStream stream;

		public SpaceReservation(final SeekableStream stream, final int size) {
			if (size < 1) {
				Fault.internalError();
			}
			this.stream = stream;
			this.startPosition = stream.position();
			this.reservedSize = size;
		}

		/**
		 * With 10 reserved at position 100 and the stream now at 104, remaining gives 6; at 112
		 * used is 12, so OVER_LIMITED_LENGTH gets 10 and 12.
		 */
		public int remaining() {
			if (this.reservedSize > 0) {
				final int currentPos = this.stream.position();
				final int used = currentPos - this.startPosition;
				final int reservedLeft = this.reservedSize - used;

				if (reservedLeft > 0) {
					return reservedLeft;
				}
				if (reservedLeft < 0) {
					ErrorMessage.OVER_LIMITED_LENGTH.throwError(this.reservedSize, used);
				}
			}
			return 0;
		}

		/**
		 * Moves the position to the end of the span, from 104 to 110 in that example.
		 */
		public void reserve() {
			final int reserved = this.remaining();
			if (reserved > 0) {
				final int endPosition = this.stream.position() + reserved;
				this.stream.setPosition(endPosition);
			}
		}

	}

}
