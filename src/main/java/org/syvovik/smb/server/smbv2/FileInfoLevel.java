package org.syvovik.smb.server.smbv2;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Contains a list of file information levels with integer value mapping</p>
 *
 */
public enum FileInfoLevel {

	//	File information levels
	Access(8),
	Alignment(17),
	All(18),
	Allocation(19),
	AlternateName(21),
	AttributeTag(35),
	Basic(4),
	BothDirectory(3),
	Compression(28),
	Directory(1),
	Disposition(13),
	EA(7),
	EndOfFile(20),
	FullDirectory(2),
	FullEA(15),
	HardLink(46),
	IdBothDirectory(37),
	IdFullDirectory(38),
	IdGlobalTxDirectory(50),
	Internal(6),
	Link(11),
	MailslotQuery(26),
	MailslotSet(27),
	Mode(16),
	MoveCluster(31),
	Name(9),
	Names(12),
	NetworkOpen(34),
	NormalizedName(48),
	ObjectId(29),
	Pipe(23),
	PipeLocal(24),
	PipeRemote(25),
	Position(14),
	Quota(32),
	Rename(10),
	ReparsePoint(33),
	SfioReserve(44),
	SfioVolume(45),
	ShortName(40),
	Standard(5),
	StandardLink(54),
	Stream(22),
	Tracking(36),
	ValidDataLength(39),
	/**
	 * asNTInfoLevel adds 1000, so Basic(4) becomes 1004 and Invalid would give 999.
	 */
	Invalid(-1);

	//  Information level
	private final int infoLevel;
	
    //  Map of integer values to search levels
    private static Map<Integer, FileInfoLevel> _levelMap = new HashMap<Integer, FileInfoLevel>();
    
    // Create a map of info levels to integer values
    static {
    	
    	// Level values must stay unique; a duplicate would replace the earlier constant in the
    	// lookup map.
    	for (final FileInfoLevel lev : FileInfoLevel.values())
    		_levelMap.put(lev.intValue(), lev);
    }

    // Constructor
    //
    // @param lev int
    private FileInfoLevel(int lev) {
    	infoLevel = lev;
    }
    
    /**
     * Return the enum as an integer value
     * 
     * @return int
     */
    public final int intValue() { return infoLevel; }
    
    /**
     * Return the enum as an integer NT information level
     *
     * @return int
     */
    public final int asNTInfoLevel() { return infoLevel + 1000; }
    
    /**
     * Return an integer value as an enum constant
     * 
     * @param lev int
     * @return FileInfoLevel
     */
    public final static FileInfoLevel fromInt(int lev) {
    	
    	//  Check if the level is valid
    	if ( _levelMap.containsKey(lev))
    		return _levelMap.get(lev);
    	return Invalid;
    }
}
