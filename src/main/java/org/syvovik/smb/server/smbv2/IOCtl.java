package org.syvovik.smb.server.smbv2;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>FSCTL and IOCTL request code constants</p>
 *
 */
public enum IOCtl
{
    // FSCTL requests
    DFSGetReferrals(393620),
    PipePeek(1130508),
    PipeWait(1114136),
    PipeTransceive(1163287),
    SrvCopyChunk(1327346),
    SrvEnumerateSnapshots(1327204),
    SrvRequestResumeKey(1310840),
    SrvReadHash(1327547),
    SrvCopyChunkWrite(1343730),
    LmrRequestResiliency(1311188),
    QueryNetInferfaceInfo(1311228),
    SetReparsePoint(589988),
    DFSGetReferralsEx(393648),
    FileLevelTrim(623112),
    ValidateNegotiateInfo(1311236),
    GetOrCreateObjectId(590016),
    GetReparsePoint(589992),
    GetObjectId(589980),
    DeleteObjectId(589984),
    ReadFileUSNData(590059),
    WriteUSNCloseRecord(590063),
    OffloadRead(606820),
    OffloadWrite(623208),

    // Invalid request code
    Invalid( -1);
	
	//	Request code
	private final int ctlCode;
	
    //  Map of integer values to request codes
    private static Map<Integer, IOCtl> _ctlCodeMap = new HashMap<Integer, IOCtl>();
    
    // Create a map of request codes to enum values
    static {
    	// Codes must be unique, or a later constant overwrites an earlier one in the lookup map.
    	for ( final IOCtl ctl : values())
    		_ctlCodeMap.put(ctl.intValue(), ctl);
    }
    
    // Constructor
    //
    // @param code int
    private IOCtl(int code) {
    	ctlCode = code;
    }
    
    /**
     * Return the enum as an integer value
     * 
     * @return int
     */
    public final int intValue() { return ctlCode; }
 
    /**
     * Return an integer value as an enum constant
     * 
     * @param code int
     * @return IOCtl
     */
    public final static IOCtl fromInt(int code) {
    	
    	//  Check if the code is valid
    	if ( _ctlCodeMap.containsKey(code))
    		return _ctlCodeMap.get(code);
    	// Unlisted codes return Invalid, never null, so callers can switch on the result without a
    	// null check.
    	return Invalid;
    }

}
