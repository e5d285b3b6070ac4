package org.syvovik.smb.server.smbv2;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Contains the filesystem information level constants and mappings to integer values.</p>
 *
 */
public enum FSInfoLevel {

	//	Filesystem information levels
	Attribute(5),
	Control(6),
	Device(4),
	FullSize(7),
	ObjectId(8),
	SectorSize(11),
	Size(3),
	Volume(1),
	/**
	 * Invalid(-1) is also placed in the map, so fromInt(-1) returns Invalid just as any unknown
	 * value does.
	 */
	Invalid(-1);

	//  Information level
	private final int infoLevel;
	
    //  Map of integer values to search levels
    private static Map<Integer, FSInfoLevel> _levelMap = new HashMap<Integer, FSInfoLevel>();
    
    // Create a map of info levels to integer values
    static {
    	
    	// Level values must stay unique; a duplicate would overwrite the earlier constant in the
    	// map.
    	for (final FSInfoLevel lev : FSInfoLevel.values())
    		_levelMap.put(lev.intValue(), lev);
    }

    // Constructor
    //
    // @param lev int
    private FSInfoLevel(int lev) {
    	infoLevel = lev;
    }
    
    /**
     * Return the enum as an integer value
     * 
     * @return int
     */
    public final int intValue() { return infoLevel; }
 
    /**
     * Return an integer value as an enum constant
     * 
     * @param lev int
     * @return FSInfoLevel
     */
    public final static FSInfoLevel fromInt(int lev) {
    	
    	//  Check if the level is valid
    	if ( _levelMap.containsKey(lev))
    		return _levelMap.get(lev);
    	return Invalid;
    }
}
