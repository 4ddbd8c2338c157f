/*
 * Builds a 42x42 grid of source values read along a lattice turned 45 degrees; cells whose sample
 * falls outside the width-by-height source, or past the array's end, stay 0.
 */
package unnamed;

public final class Resampler {

	private static int lastValue = 0;

	/**
	 * Samples a 42x42 grid from the source in 16.16 fixed point, stepping
	 * diagonally across it.
	 */
	public static final int[] resample(int[] audioData, int width, int height, int targetSize) {
		int[] result = new int[1764];

		for (int i = 0; i < result.length; ++i) {
			result[i] = 0;
		}

		final int fixedWidth = width << 16;
		final int fixedHeight = height << 16;

		for (int gridY = 0; gridY < 42; ++gridY) {
			int posX = -967680 + (gridY - 21) * 46080;
			int posY = 967680 + (gridY - 21) * 46080;

			for (int gridX = 0; gridX < 42; ++gridX) {

				if (posX >= -fixedWidth / 2 && posX < fixedWidth / 2 && posY >= -fixedHeight / 2
						&& posY < fixedHeight / 2) {
					// Adding half the size moves the origin from the centre to the corner: with
					// width 64, -967680 + 2097152 = 1129472, and >> 16 gives column 17.
					final int pixelIndex = ((posY + fixedHeight / 2) >> 16) * width + ((posX + fixedWidth / 2) >> 16);

					if (pixelIndex >= 0 && pixelIndex < audioData.length) {
						result[gridY * 42 + gridX] = audioData[pixelIndex];
					}
				}

				posX += 46080;
				posY -= 46080;
			}
		}

		return result;
	}
}
