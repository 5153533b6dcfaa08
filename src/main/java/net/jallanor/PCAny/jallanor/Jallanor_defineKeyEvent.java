/*
 * Input constants for a remote session: modifier masks, mouse button bits, press and release
 * flags, named key codes and Hangul key codes. A constructor fills a static map from Hangul jamo
 * to Latin keys. The map stays null until the first instance is built, and each new instance
 * replaces it with a fresh map.
 */
package net.jallanor.PCAny.jallanor;

import java.util.HashMap;

public class Jallanor_defineKeyEvent {
	/**
	 * SHIFT, ALT and CTRL are separate bits (1, 2, 4), so Ctrl+Shift is 5, and META_MASK is 0,
	 * which adds nothing when OR-ed in. WINDOW_MASK 524 is 0x20C, which contains CTRL's bit 4, so
	 * a test of mods & CTRL_MASK is also true whenever WINDOW_MASK is set.
	 */
	public static final int ALT_MASK = 2;
	public static final int CTRL_MASK = 4;
	public static final int META_MASK = 0;
	public static final int SHIFT_MASK = 1;
	public static final int WINDOW_MASK = 524;

	
	/**
	 * Each button value is a single bit, combined with OR: left plus right is 0x05.
	 */
	public static final int MOUSE_BUTTON_NONE = 0x00;
	public static final int MOUSE_BUTTON_LEFT = 0x01;
	public static final int MOUSE_BUTTON_MIDDLE = 0x02;
	public static final int MOUSE_BUTTON_RIGHT = 0x04;
	public static final int MOUSE_BUTTON_SCROLL_UP = 0x08;
	public static final int MOUSE_BUTTON_SCROLL_DOWN = 0x10;
	
	
	public static final boolean KEY_RELEASE = false;
	public static final boolean KEY_PRESSE = true;
	
	public final static int VK_ENTER = 0xff0d; 	
	public final static int VK_BACK_SPACE = 0xff08;	
	public final static int VK_TAB = 0xff09;
	public final static int VK_CTRL_L = 0xffe3; // 65507
	public final static int VK_CTRL_R = 0xffe4; // 65508
	public final static int VK_ALT_L = 0xffe9; // 65513
	public final static int VK_SHIFT_L = 65505;
	public final static int VK_SHIFT_R = 65506;
	public final static int VK_LWIN = 65515;
	public final static int VK_RWIN = 65516;
	public final static int VK_ESCAPE = 65307;
	public final static int VK_DELETE = 65535;
	public final static int VK_HOME = 65360;
	public final static int VK_END = 65367;
	public final static int VK_PAGE_UP = 65365;
	public final static int VK_PAGE_DOWN = 65366;
	/**
	 * The arrow codes run consecutively as LEFT 65361, UP 65362, RIGHT 65363, DOWN 65364, which is
	 * not the order they are declared in.
	 */
	public final static int VK_RIGHT = 65363;
	public final static int VK_LEFT = 65361;
	public final static int VK_DOWN = 65364;
	public final static int VK_UP = 65362;

	public final static int VK_INSERT = 65379;
	/**
	 * F1 to F12 run consecutively from 65470, so key Fn is VK_F1 + n - 1; for F5 that is 65470 + 4
	 * = 65474.
	 */
	public final static int VK_F1 = 65470;
	public final static int VK_F2 = 65471;
	public final static int VK_F3 = 65472;
	public final static int VK_F4 = 65473;
	public final static int VK_F5 = 65474;
	public final static int VK_F6 = 65475;
	public final static int VK_F7 = 65476;
	public final static int VK_F8 = 65477;
	public final static int VK_F9 = 65478;
	public final static int VK_F10 = 65479;
	public final static int VK_F11 = 65480;
	public final static int VK_F12 = 65481;

	
	
	public final static int XK_HANGUL = 65329;
	public final static int XK_Hangul_Start = 65330;
	public final static int XK_Hangul_End = 65331;
	/**
	 * Vowel codes span 3775 to 3795 but do not follow declaration order (WE is 3790 while WEO is
	 * 3789), so don't derive one from another by offset.
	 */
	public final static int XK_Hangul_A = 3775;
	public final static int XK_Hangul_AE = 3776;
	public final static int XK_Hangul_YA = 3777;
	public final static int XK_Hangul_YAE = 3778;
	public final static int XK_Hangul_EO = 3779;
	public final static int XK_Hangul_E = 3780;
	public final static int XK_Hangul_YEO = 3781;
	public final static int XK_Hangul_YE = 3782;
	public final static int XK_Hangul_O = 3783;
	public final static int XK_Hangul_WA = 3784;
	public final static int XK_Hangul_WE = 3790;
	public final static int XK_Hangul_WEO = 3789;
	public final static int XK_Hangul_WAE = 3785;
	public final static int XK_Hangul_OE = 3786;
	public final static int XK_Hangul_YO = 3787;
	public final static int XK_Hangul_U = 3788;
	public final static int XK_Hangul_WI = 3791;
	public final static int XK_Hangul_YU = 3792;
	public final static int XK_Hangul_YI = 3794;
	public final static int XK_Hangul_EU = 3793;
	public final static int XK_Hangul_I = 3795;

	/**
	 * Consonant codes span 3745 to 3774 with gaps (3747, 3749 and 3750 are absent), so they can't
	 * be computed as a base plus an index.
	 */
	public final static int XK_Hangul_Kiyeog = 3745;
	public final static int XK_Hangul_SsangKiyeog = 3746;
	public final static int XK_Hangul_Nieun = 3748;
	public final static int XK_Hangul_Dikeud = 3751;
	public final static int XK_Hangul_SsangDikeud = 3752;
	public final static int XK_Hangul_Rieul = 3753;
	public final static int XK_Hangul_Mieum = 3761;
	public final static int XK_Hangul_Pieub = 3762;
	public final static int XK_Hangul_SsangPieub = 3763;
	public final static int XK_Hangul_Sios = 3765;
	public final static int XK_Hangul_SsangSios = 3766;
	public final static int XK_Hangul_Ieung = 3767;
	public final static int XK_Hangul_Jieuj = 3768;
	public final static int XK_Hangul_SsangJieuj = 3769;
	public final static int XK_Hangul_Cieuc = 3770;
	public final static int XK_Hangul_Khieuq = 3771;
	public final static int XK_Hangul_Tieut = 3772;
	public final static int XK_Hangul_Phieuf = 3773;
	public final static int XK_Hangul_Hieuh = 3774;


	/**
	 * Keys are jamo on the standard two-set Korean layout; values are the Latin letter on the same
	 * key, upper case for shifted keys, so 'ㄱ' maps to 'r' and 'ㄲ' to 'R'. A character not in the
	 * map gives null from get.
	 */
	public static HashMap<Character,Character> hangul  ;

	public
	Jallanor_defineKeyEvent() {
		hangul = new HashMap<Character,Character>();
		hangul.put('ㅁ', 'a');
		hangul.put('ㅠ', 'b');
		hangul.put('ㅊ', 'c');
		hangul.put('ㅇ', 'd');
		hangul.put('ㄷ', 'e');
		hangul.put('ㄹ', 'f');
		hangul.put('ㅎ', 'g');
		hangul.put('ㅗ', 'h');
		hangul.put('ㅑ', 'i');
		hangul.put('ㅓ', 'j');
		hangul.put('ㅏ', 'k');
		hangul.put('ㅣ', 'l');
		hangul.put('ㅡ', 'm');
		hangul.put('ㅜ', 'n');
		hangul.put('ㅐ', 'o');
		hangul.put('ㅔ', 'p');
		hangul.put('ㅂ', 'q');
		hangul.put('ㄱ', 'r');
		hangul.put('ㄴ', 's');
		hangul.put('ㅅ', 't');
		hangul.put('ㅕ', 'u');
		hangul.put('ㅍ', 'v');
		hangul.put('ㅈ', 'w');
		hangul.put('ㅌ', 'x');
		hangul.put('ㅛ', 'y');
		hangul.put('ㅋ', 'z');
		hangul.put('ㅃ', 'Q');
		hangul.put('ㅉ', 'W');
		hangul.put('ㄸ', 'E');
		hangul.put('ㄲ', 'R');
		hangul.put('ㅆ', 'T');
		hangul.put('ㅒ', 'O');
		hangul.put('ㅖ', 'P');
	}
}
