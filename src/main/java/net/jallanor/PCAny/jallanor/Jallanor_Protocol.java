/*
 * Protocol constants: server URLs assigned at runtime, the store URI for the app's own package,
 * and short message codes for login, host-list, connection and remote-screen option messages.
 * Every member is static, so the class is used without creating instances.
 */
package net.jallanor.PCAny.jallanor;

public class Jallanor_Protocol {

	/**
	 * Static and not final, so these start as null and hold whatever value other code assigns at
	 * runtime.
	 */
	public static String SERVER_URL;

	public static String SERVER_BIZ_URL;
	public static final String MARKET_ADDRESS =
			"market://details?id=net.jallanor.PCAny";


	/**
	 * Codes are shorts, so each must fit in -32768..32767. A reply is often its request plus one
	 * (300/301, 310/311, 333/334), but not always: 2NDPW_NEED is 337 while 2NDPW is 338.
	 */
	public final static short NMS_C_START = 300;
	public final static short NMS_C_START_OK = 301;
	public final static short NMS_C_LOGIN_START = 310;
	public final static short NMS_C_LOGIN_START_OK = 311;
	public final static short NMS_C_AUTHENTICATE = 321;
	public final static short NMS_C_AUTHENTICATE_ERROR = 322;
	public final static short NMS_C_CLIENT_INFO = 324; // CLIENT PC 정보
	public final static short NMS_C_INCOMING_TEST = 325; // 서버에서 incoming 테스트
	public final static short NMS_C_INCOMING_TEST_SKIP = 326; // 서버에서 incoming 테스트
														// 않함
	public final static short NMS_C_LISTEN_READY = 327; // 서버에서 Listen준비 완료
	public final static short NMS_C_LOGIN_AUTH = 312;
	public final static short NMS_C_LOGIN_AUTH_OK = 313;
	public final static short NMS_C_LOGIN_AUTH_ERROR = 314;
	public final static short NMS_C_LOGIN_HOST_LIST = 315;
	public final static short NMS_C_LOGIN_HOST_LIST_OK = 316;
	public final static short NMS_C_LOGIN_HOST_CONTENT = 317;
	public final static short NMS_C_LOGIN_COMPLETE = 318;
	public final static short NMS_C_LOGIN_COMPLETE_OK = 319;
	public final static short NMS_C_LOGIN_HOST_LIST_COMPLETE = 335;
	public final static short NMS_C_LOGIN_AUTH_2NDPW = 338;
	public final static short NMS_C_LOGIN_AUTH_2NDPW_NEED = 337;
	public final static short NMS_C_LOGIN_AUTH_2NDPW_OK = 339;
	public final static short NMS_C_LOGIN_AUTH_2NDPW_ERROR = 340;
	
	public final static short NMS_C_LOGIN_AUTH_EXPIRED = 352; // 사용자 인증 시간 초과 
	public final static short NMS_C_LOGIN_AUTH_BUSINESS_OK = 353; // 비지니스 인증 통과후 서버의 응답
	public final static short NMS_C_N2N_SERVER = 330; // 서버에서 N to N통신을 위한 서버 정보
	public final static short NMS_C_MOBILE_SERVERNUM = 331;
	public final static short NMS_C_MOBILE_START = 333;
	public final static short NMS_C_MOBILE_START_OK = 334;
	/**
	 * Has the same value, 335, as NMS_C_LOGIN_HOST_LIST_COMPLETE, so a switch over message codes
	 * can hold a case label for only one of the two names.
	 */
	public final static short NMS_C_MOBILE_LIST_REFRESH = 335;
	public final static short NMS_C_MOBILE_LIST_REFRESH_OK = 336;
	public final static short NMS_C_MOBILE_SERVERNUM_OK = 332;

	/**
	 * Codes here are not declared in numeric order (343 comes before 342), so check the whole
	 * block before choosing a value for a new code.
	 */
	public final static short NMS_C_CTOS = 341;
	public final static short NMS_C_CSTONMS = 343;
	public final static short NMS_C_STOC = 342;
	public final static short NMS_C_OK = 345;
	public final static short NMS_C_N2N_CONNECTION = 351;
	public final static short NMS_CS_TCP_KEEP_CONNECTION = 421;
	
	public final static short P2P_C_SERVERNUM = 620; // 서버에서 SP2P 접속을
															// 위한 파트너 서버 정보
	public final static short P2P_C_SERVERNUM2 = 621; // 서버에서 SP2P 접속을
															// 위한 파트너 서버 정보

	// --------------------------------------------------------------------
	// network protocol
	// --------------------------------------------------------------------
	public final static short nfpClientShareFullScreen = 0;
	/**
	 * The four share modes run from 0 to 3, with full screen at 0. The other nfp codes sit between
	 * 9 and 49, apart from the 300s message codes.
	 */
	public final static short nfpClientShareWindow = 1;
	public final static short nfpClientShareRectangle = 2;
	public final static short nfpClientShareSingleMonitor = 3;
	public final static short nfpMonitorInfoRequest = 40;
	public final static short nfpMonitorChangeMsg = 41;
	public final static short nfpChangeDiplayResolution = 42;
	public final static short nfpChangeDiplayResolutionManually = 43;
	public final static short nfpResolutionInfo = 44;
	public final static short nfpClientOptionChange = 9;
	public final static short nfpClientShareChange = 12;
	public final static short nfpChangeHangeulKey = 46;
	public final static short nfpHangeulKeyInfoRequest = 48;
	public final static short nfpHangeulKeyInfo = 49;
	public final static short nfpExitClient = 47;
											

	public final static short KMS_C_CLIENT_INFO_FORCE_CONN = 350;// 강제로  PC 연결  메시지 
	/**
	 * Every member is static, so an instance carries no state.
	 */
	public Jallanor_Protocol() {
	}

}
