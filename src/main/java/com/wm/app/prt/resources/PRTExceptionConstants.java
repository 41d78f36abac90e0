/*
 * Defines the string keys that callers use to name a PRT error and that PRTExceptionBundle pairs
 * with message text. Each key is the decimal text of PRTExceptionBundle.BASE_NUM plus a fixed
 * offset, computed once when this class initializes. BASE_NUM is a compile-time constant, so its
 * value is inlined and building these keys does not initialize the bundle. Offsets are grouped by
 * area, and declaration order is not numeric. Keys must stay distinct for a lookup to reach its
 * row, and a new key needs a matching row in the bundle's table to get text.
 */
package com.wm.app.prt.resources;

/**
 * These are the message IDs for PRT process exceptions and errors.
 */
public class PRTExceptionConstants {
	/** An empty message */
	public static final String NO_MSG = String.valueOf(PRTExceptionBundle.BASE_NUM + 110);
	
	/**
	 * Offset 112 gives "9112". Its pattern "({0}) {1}" puts one argument in parentheses before a
	 * second, so it formats content passed in rather than describing an error of its own.
	 */
	public static final String EXC_MESSAGEIID = String.valueOf(PRTExceptionBundle.BASE_NUM + 112);

	/**
	 * Offsets 123 to 142 ("9123" to "9142") cover parameter checks, service and send failures, and
	 * reading, writing and removing frag and model files. Keys 135 to 140 split each frag file
	 * failure, so a caller picks the key that matches the check that failed.
	 */
	public static final String EXC_MISSING_PARAM = String.valueOf(PRTExceptionBundle.BASE_NUM + 123);
	public static final String EXC_BAD_PARAM_VAL = String.valueOf(PRTExceptionBundle.BASE_NUM + 124);
	public static final String EXC_SVCERR = String.valueOf(PRTExceptionBundle.BASE_NUM + 125);
	public static final String EXC_EP_SENDERR = String.valueOf(PRTExceptionBundle.BASE_NUM + 130);
	public static final String EXC_FRAG_DNE = String.valueOf(PRTExceptionBundle.BASE_NUM + 135);
	public static final String EXC_FRAG_NOREAD = String.valueOf(PRTExceptionBundle.BASE_NUM + 136);
	public static final String EXC_FRAG_NOFRAG = String.valueOf(PRTExceptionBundle.BASE_NUM + 137);
	public static final String EXC_FRAG_READERR = String.valueOf(PRTExceptionBundle.BASE_NUM + 138);
	public static final String EXC_FRAG_NOWRITE = String.valueOf(PRTExceptionBundle.BASE_NUM + 139);
	public static final String EXC_FRAG_WRITEERR = String.valueOf(PRTExceptionBundle.BASE_NUM + 140);
	public static final String EXC_MODEL_WRITEERR = String.valueOf(PRTExceptionBundle.BASE_NUM + 141);
	public static final String EXC_MODEL_REMOVEERR = String.valueOf(PRTExceptionBundle.BASE_NUM + 142);
	/**
	 * Offset 151 gives "9151". Its pattern takes a role and two partner IDs in {0}, {1} and {2}.
	 */
	public static final String EXC_ROLE_REBIND = String.valueOf(PRTExceptionBundle.BASE_NUM + 151);

	/**
	 * Offsets 194 to 197 ("9194" to "9197") form the store group. The cache keys at 347 and 348
	 * sit next to this group in the bundle but are declared further down here.
	 */
	public static final String EXC_STORE_CLONEER = String.valueOf(PRTExceptionBundle.BASE_NUM + 194);
	public static final String EXC_STORE_ERROR_MODEL_ENABLE = String.valueOf(PRTExceptionBundle.BASE_NUM + 195);
	public static final String EXC_STORE_ERROR_MODEL_DISABLE = String.valueOf(PRTExceptionBundle.BASE_NUM + 196);
	public static final String EXC_STORE_ERROR_LOCK_ACQUIRE = String.valueOf(PRTExceptionBundle.BASE_NUM + 197);
	
	/**
	 * Offset 201 gives "9201". The next key declared is 204, so offsets are not contiguous, and a
	 * new key must be checked against every existing offset, not just its neighbours.
	 */
	public static final String EXC_SD_CORRELBADMID = String.valueOf(PRTExceptionBundle.BASE_NUM + 201);

	public static final String EXC_SD_CIDLONG = String.valueOf(PRTExceptionBundle.BASE_NUM + 204);
	public static final String EXC_SD_CORPIDNORUN = String.valueOf(PRTExceptionBundle.BASE_NUM + 205);
	public static final String EXC_SD_CORR_FAIL = String.valueOf(PRTExceptionBundle.BASE_NUM + 206);
	public static final String EXC_SD_CHILD_FAIL = String.valueOf(PRTExceptionBundle.BASE_NUM + 207);
	public static final String EXC_SD_CIDLONG2 = String.valueOf(PRTExceptionBundle.BASE_NUM + 208);
	/**
	 * Offsets 215 to 218 belong to starting a process. EXC_SDC_CHANGE_VERSION at 218 takes five
	 * arguments, {0} through {4}.
	 */
	public static final String EXC_SDC_NOMODEL = String.valueOf(PRTExceptionBundle.BASE_NUM + 215);
	public static final String EXC_SDC_NOFRAG = String.valueOf(PRTExceptionBundle.BASE_NUM + 216);
	public static final String EXC_SDC_NOSTEP = String.valueOf(PRTExceptionBundle.BASE_NUM + 217);
	public static final String EXC_SDC_CHANGE_VERSION = String.valueOf(PRTExceptionBundle.BASE_NUM + 218);
	
	/**
	 * Offsets 467 and 469 give "9467" and "9469", well above the 228 to 265 keys that follow, so a
	 * key's place in this file says nothing about its value.
	 */
	public static final String EXC_SQ_EIDNULL2 = String.valueOf(PRTExceptionBundle.BASE_NUM + 467);
	public static final String EXC_SQ_METANULL = String.valueOf(PRTExceptionBundle.BASE_NUM + 469);
	
	/**
	 * Offsets 228 to 231 ("9228" to "9231"). Only 229 takes arguments: a model in {0} and a bizdoc
	 * type in {1}.
	 */
	public static final String EXC_TN_NULLCID = String.valueOf(PRTExceptionBundle.BASE_NUM + 228);
	public static final String EXC_TN_NOSTEP = String.valueOf(PRTExceptionBundle.BASE_NUM + 229);
	public static final String EXC_TN_NOSTART = String.valueOf(PRTExceptionBundle.BASE_NUM + 230);
	public static final String EXC_TN_NOCID4DOC = String.valueOf(PRTExceptionBundle.BASE_NUM + 231);
	
	/**
	 * Offset 244 gives "9244". Its pattern takes a PID, an action and a status in {0} to {2}.
	 */
	public static final String EXC_SM_NOACTFORSTAT = String.valueOf(PRTExceptionBundle.BASE_NUM + 244);
	public static final String EXC_SM_MISSTGT = String.valueOf(PRTExceptionBundle.BASE_NUM + 245);
	public static final String EXC_SM_MISSPIPE = String.valueOf(PRTExceptionBundle.BASE_NUM + 246);
	/**
	 * Keys 248 and 249 name the pipeline paths /ProcessData and /ProcessData/LastEvents in their
	 * text, so a reader can tell which level of the pipeline lacked data.
	 */
	public static final String EXC_SM_NOPDATA = String.valueOf(PRTExceptionBundle.BASE_NUM + 248);
	public static final String EXC_SM_NOLEVT = String.valueOf(PRTExceptionBundle.BASE_NUM + 249);
	public static final String EXC_SM_NOPARAMS = String.valueOf(PRTExceptionBundle.BASE_NUM + 250);
	/**
	 * Offset 251 is declared after 250, yet its row sits before the other restart rows in the
	 * bundle. Declaration order here and row order there are independent.
	 */
	public static final String EXC_SM_WRONGPID = String.valueOf(PRTExceptionBundle.BASE_NUM + 251);
	public static final String EXC_SM_NOBDDEF = String.valueOf(PRTExceptionBundle.BASE_NUM + 253);
	public static final String EXC_SM_NOEVT = String.valueOf(PRTExceptionBundle.BASE_NUM + 254);
	public static final String EXC_NORESUBMIT = String.valueOf(PRTExceptionBundle.BASE_NUM + 255);
	public static final String EXC_STATUS_ERR = String.valueOf(PRTExceptionBundle.BASE_NUM + 256);
	public static final String EXC_SM_FORBID = String.valueOf(PRTExceptionBundle.BASE_NUM + 257);

	public static final String EXC_IM_NOCONN = String.valueOf(PRTExceptionBundle.BASE_NUM + 262);
	public static final String EXC_IM_UPD = String.valueOf(PRTExceptionBundle.BASE_NUM + 263);
	public static final String EXC_IM_MODINACTIVE = String.valueOf(PRTExceptionBundle.BASE_NUM + 264);
	public static final String EXC_IM_NONSTART = String.valueOf(PRTExceptionBundle.BASE_NUM + 265);

	/**
	 * Offsets 417 and 429 to 436. In the bundle, the pattern for 430 is joined from two string
	 * literals, which matters only when editing its text.
	 */
	public static final String EXC_SDA_NODOCDATA = String.valueOf(PRTExceptionBundle.BASE_NUM + 417);
	public static final String EXC_SDA_INVALIDWFSTEP = String.valueOf(PRTExceptionBundle.BASE_NUM + 429);
	public static final String EXC_SDA_INVALIDWSISTEP = String.valueOf(PRTExceptionBundle.BASE_NUM + 430);
	public static final String EXC_SDA_EXC_TX = String.valueOf(PRTExceptionBundle.BASE_NUM + 431);
	public static final String EXC_SDA_TDE_ERR = String.valueOf(PRTExceptionBundle.BASE_NUM + 432);
	public static final String EXC_SDA_GATEWAY_NO_TX = String.valueOf(PRTExceptionBundle.BASE_NUM + 433);
	public static final String EXC_SDA_CA_DYNAMIC_MISSING_FIELD_ERR = String.valueOf(PRTExceptionBundle.BASE_NUM + 434);
	public static final String EXC_SDA_CA_DYNAMIC_MISSING_ROOT_DOC_ERR = String.valueOf(PRTExceptionBundle.BASE_NUM + 435);
	public static final String EXC_SDA_CA_DYNAMIC_DUPLICATE_FIELD_ERR = String.valueOf(PRTExceptionBundle.BASE_NUM + 436);

	
	public static final String EXC_TNF_CREATE = String.valueOf(PRTExceptionBundle.BASE_NUM + 285);
	public static final String EXC_TNF_OUTFAIL = String.valueOf(PRTExceptionBundle.BASE_NUM + 286);
	public static final String EXC_TNF_NONTNDOC = String.valueOf(PRTExceptionBundle.BASE_NUM + 287);
	
	public static final String EXC_CR_CONNFAIL = String.valueOf(PRTExceptionBundle.BASE_NUM + 301);
	public static final String EXC_CR_DELFAIL = String.valueOf(PRTExceptionBundle.BASE_NUM + 305);
	public static final String EXC_CR_NO_FIELD = String.valueOf(PRTExceptionBundle.BASE_NUM + 306);

	public static final String EXC_TN_NOPID = String.valueOf(PRTExceptionBundle.BASE_NUM + 316);
	
	public static final String EXC_TO_SLEEPFAIL = String.valueOf(PRTExceptionBundle.BASE_NUM + 321);
	public static final String EXC_PT_NO_EXIST = String.valueOf(PRTExceptionBundle.BASE_NUM + 322);
	public static final String EXC_PT_UNKNOWN_TYPE = String.valueOf(PRTExceptionBundle.BASE_NUM + 323);
	public static final String EXC_BIZ_CAL_TO_EVAL = String.valueOf(PRTExceptionBundle.BASE_NUM + 324);
	public static final String EXC_PT_PROCTIMEOUT = String.valueOf(PRTExceptionBundle.BASE_NUM + 325);
	public static final String EXC_BIZ_CAL_FIND = String.valueOf(PRTExceptionBundle.BASE_NUM + 326);
	public static final String EXC_PT_JOINTIMEOUT = String.valueOf(PRTExceptionBundle.BASE_NUM + 327);


	
	/**
	 * Offsets 610 to 613 give "9610" to "9613". They are declared before the join keys at 340 to
	 * 345.
	 */
	public static final String EXC_DISP_NOTRIG = String.valueOf(PRTExceptionBundle.BASE_NUM + 610);
	public static final String EXC_DISP_NODOCT = String.valueOf(PRTExceptionBundle.BASE_NUM + 611);
	public static final String EXC_DISP_DOCMISS = String.valueOf(PRTExceptionBundle.BASE_NUM + 612);
	public static final String EXC_DISP_NOMOD = String.valueOf(PRTExceptionBundle.BASE_NUM + 613);
	
	/**
	 * Offsets 340 to 345. Keys 343 and 344 tell an unmatched ")" apart from an unmatched "(", so
	 * the text shows which side of a join expression is unbalanced.
	 */
	public static final String EXC_JP_CHAR = String.valueOf(PRTExceptionBundle.BASE_NUM + 340);
	public static final String EXC_JP_BADXOR = String.valueOf(PRTExceptionBundle.BASE_NUM + 341);
	public static final String EXC_JP_BADTO = String.valueOf(PRTExceptionBundle.BASE_NUM + 342);
	public static final String EXC_JP_BADP = String.valueOf(PRTExceptionBundle.BASE_NUM + 343);
	public static final String EXC_JP_BADP2 = String.valueOf(PRTExceptionBundle.BASE_NUM + 344);
	public static final String EXC_JP_BADSTDAL = String.valueOf(PRTExceptionBundle.BASE_NUM + 345);

	/**
	 * Offsets 356 and 357. Their texts state the allowed track counts, 0 or 1 for the first and
	 * only 1 for the second, with the rejected count in {0}.
	 */
	public static final String EXC_EVT_WRONGV = String.valueOf(PRTExceptionBundle.BASE_NUM + 356);
	public static final String EXC_EVT_WRONGV2 = String.valueOf(PRTExceptionBundle.BASE_NUM + 357);
	
	public static final String EXC_STORAGE = String.valueOf(PRTExceptionBundle.BASE_NUM + 358);
	/**
	 * Offsets 346, 347 and 348 are declared between 358 and 359, so keys with neighbouring values
	 * can sit far apart in this file.
	 */
	public static final String EXC_UNSUPPORTED_GLOBAL_DATA = String.valueOf(PRTExceptionBundle.BASE_NUM + 346);
	public static final String EXC_CACHE_MGR_NOT_INITIALIZED = String.valueOf(PRTExceptionBundle.BASE_NUM + 347);
	public static final String EXC_CACHE_NOT_INITIALIZED = String.valueOf(PRTExceptionBundle.BASE_NUM + 348);
	public static final String EXC_EVAL_ERROR = String.valueOf(PRTExceptionBundle.BASE_NUM + 359);
	public static final String EXC_UNSUPPORTED_XPATH = String.valueOf(PRTExceptionBundle.BASE_NUM + 360);
	/**
	 * Offset 862 gives "9862". Its pattern takes no arguments.
	 */
	public static final String EXC_DEPRECATED_SERVICE = String.valueOf(PRTExceptionBundle.BASE_NUM + 862);

	// IData encoding and decoding
	public static final String EXC_IDATA_ENCODE = String.valueOf(PRTExceptionBundle.BASE_NUM + 1000);
	/**
	 * BASE_NUM + 1001 gives "10001". Keys from offset 1000 on are five characters long, unlike the
	 * four-character keys above.
	 */
	public static final String EXC_IDATA_DECODE = String.valueOf(PRTExceptionBundle.BASE_NUM + 1001);

	// Audit logging
	public static final String EXC_AUDIT_LOG_GET_RUNTIME = String.valueOf(PRTExceptionBundle.BASE_NUM + 1100);
	public static final String EXC_AUDIT_LOG_PUBLISH_AUDIT = String.valueOf(PRTExceptionBundle.BASE_NUM + 1101);

	/** EFORM_DEPLOY_ERRORS */
	
	public static final String EXC_EFORM_NOOVERWRITE = String.valueOf(PRTExceptionBundle.BASE_NUM + 1200);
	/**
	 * Offsets 1200 to 1203 give "10200" to "10203". Keys 1200 and 1203 each take one argument, and
	 * the other two take none.
	 */
	public static final String EXC_EFORM_NORENAME = String.valueOf(PRTExceptionBundle.BASE_NUM + 1201);
	public static final String EXC_EFORM_BADENV = String.valueOf(PRTExceptionBundle.BASE_NUM + 1202);
	public static final String EXC_EFORM_DUP_FRIENDLYNAME = String.valueOf(PRTExceptionBundle.BASE_NUM + 1203);
	
	/** PERSISTENT_TIMER **/
	public static final String EXC_TIMER_PROC_COMPLETE = String.valueOf(PRTExceptionBundle.BASE_NUM + 1300);
	/**
	 * Offsets 1300 to 1302, then 1400 for the transition key. Each of these later blocks starts on
	 * a new hundred.
	 */
	public static final String EXC_TIMER_TIMEOUT_PAST = String.valueOf(PRTExceptionBundle.BASE_NUM + 1301);
	public static final String EXC_PROC_NOT_FOUND = String.valueOf(PRTExceptionBundle.BASE_NUM + 1302);
	public static final String EXC_TRANSITION_NOT_FOUND = String.valueOf(PRTExceptionBundle.BASE_NUM + 1400);
	
	/**
	 * Offsets 1500 and 1501 give "10500" and "10501". Key 1500 takes the path in {0} and the
	 * directory it must lie in in {1}.
	 */
	public static final String EXC_FILE_UTILS_VALIDATE_DIR = String.valueOf(PRTExceptionBundle.BASE_NUM + 1500);
	public static final String EXC_FILE_UTILS_FILE_EXISTS = String.valueOf(PRTExceptionBundle.BASE_NUM + 1501);
	
	/**AgileApps**/
	public static final String EXC_AA_CASE_ERROR = String.valueOf(PRTExceptionBundle.BASE_NUM + 1600);
	/**
	 * Offset 1601 gives "10601", the highest key here. Its pattern takes a case type in {0} and a
	 * model in {1}.
	 */
	public static final String EXC_AA_CASE_NOCREATE = String.valueOf(PRTExceptionBundle.BASE_NUM + 1601);
}
