/*
 * Holds fonts and coordinate tables as static constants shared by the drawing code.
 * MetronomePlayer.paint reads the fonts, buttonGrid, animOffsets, beatPositions and labelPos from
 * here. Every array is public and final only as a reference, so any class can still change its
 * entries, and such a change shows on every later paint. The fonts are built once, when the class
 * is first loaded.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Layout {
	/**
	 * Each font is fetched through Font.getFont from face, style and size, so its real pixel size
	 * depends on the device.
	 */
	public static final Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static final Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static final int[] tempoPos = { 22, 71 };
	public static final int[] slideSteps = { 0, 2, 6, 13, 23, 34, 48, 62, 77, 94, 110, 126, 143, 158, 172, 186, 197, 207, 214, 218, 220 };
	public static final int[] fadeSteps = { 25, 44, 62, 79, 95, 110, 124, 138, 150, 161, 171, 181, 189, 196, 202, 208, 212, 215, 218, 219, 220 };
	public static final int[] knobXs = { 20, 65, 110, 155 };
	/**
	 * paint raises animStep from 1 to 5 and moves the marker by twice the entry, so the marker
	 * travels 2 to 20 pixels over five frames, e.g. 37 + 2*10 = 57 on the last step away from row
	 * 0.
	 */
	public static final int[] animOffsets = { 0, 2, 4, 6, 8, 10 };
	public static final int[] volumeYs = { 78, 99 };
	public static final int[][] buttonPositions = {{ 67, 119 }, { 89, 119 }};
	public static final int[] loopYs = { 21, 47 };
	public static final int[] barXs = { 199, 58 };
	/**
	 * In mode 2, paint draws markerImages[0] at the first pair and markerImages[1] at the second,
	 * as top-left corners.
	 */
	public static final int[][] beatPositions = {{ 87, 130 }, { 108, 133 }};
	/**
	 * Top-left corner at which paint draws modernImage in mode 2.
	 */
	public static final int[] labelPos = { 23, 108 };
	public static final int[][] tickPositions = {{ 103, 140 }, { 83, 136 }};
	public static final int[] stepCounts = { 13, 15 };
	public static final int[][] noteLayoutA = {{ 26, 154 }, { 34, 145 }, { 41, 144 }, { 46, 137 }, { 52, 136 }, { 58, 131 }, { 67, 123 }, { 73, 121 }, { 78, 114 }, { 84, 114 }, { 89, 107 }, { 95, 106 }};
	public static final int[][] noteLayoutB = {{ 68, 168 }, { 79, 161 }, { 101, 146 }, { 111, 138 }, { 122, 131 }};
	public static final int[][] noteLayoutC = {{ 50, 184 }, { 57, 179 }, { 70, 170 }, { 77, 165 }, { 84, 160 }, { 97, 151 }, { 104, 146 }, { 117, 137 }, { 124, 132 }, { 131, 127 }};
	public static final int[][] noteLayoutD = {{ 25, 175 }, { 28, 170 }, { 33, 170 }, { 36, 165 }, { 40, 164 }, { 45, 161 }, { 49, 156 }, { 53, 156 }, { 56, 152 }, { 60, 151 }, { 63, 146 }, { 67, 145 }, { 72, 142 }, { 76, 137 }, { 80, 137 }, { 83, 132 }, { 87, 131 }, { 92, 128 }, { 96, 123 }, { 100, 123 }, { 103, 118 }, { 107, 118 }, { 110, 113 }, { 114, 112 }};
	public static final int[] frameXs = { 18, 102 };
	public static final int[] frameYs = { 82, 143 };
	public static final int[] panelXs = { 61, 165 };
	public static final int[] panelYs = { 120, 130 };
	public static final int[] panelSizes = { 114, 121 };
	public static final Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final int[] offsetPair = { 66, 69 };
	public static final int[] stepXs = { 0, 65, 86, 107, 128, 149, 170 };
	public static final int[] columnXs = { 18, 28, 37, 46, 55, 65 };
	public static final int[] rowYs = { 90, 114 };
	public static final int[] rowXs = { 65, 89, 113, 137, 161 };
	public static final int[] titleXs = { 46, 70, 94, 118, 142 };
	public static final int[] gaugeSizes = { 75, 30 };
	public static final int[] handlePos = { 73, 145 };
	/**
	 * paint reads entries 0 to 5 as arrow positions, two per option row: entry 2r is the left
	 * arrow of row r and 2r+1 the right one. The y of entry 2r is also where that row's text and
	 * marker go, e.g. row 1 uses y 59.
	 */
	public static final int[][] buttonGrid = {{ 44, 37 }, { 118, 37 }, { 44, 59 }, { 118, 59 }, { 44, 82 }, { 118, 82 }, { 44, 105 }, { 118, 105 }, { 44, 7 }, { 118, 7 }};
	public static final int[][] touchGrid = {{ 44, 37 }, { 118, 37 }, { 44, 59 }, { 118, 59 }, { 44, 82 }, { 118, 82 }, { 44, 105 }, { 118, 105 }, { 44, 7 }, { 118, 7 }};
	public static final int[][] keyGrid = {{ 91, 75 }, { 164, 75 }, { 91, 98 }, { 164, 98 }, { 91, 121 }, { 164, 121 }};
	public static final int[][] labelGrid = {{ 44, 37 }, { 118, 37 }, { 44, 59 }, { 118, 59 }, { 44, 82 }, { 118, 82 }};
	public static final int[][] cornerGrid = {{ 35, 32 }, { 139, 32 }};
}
