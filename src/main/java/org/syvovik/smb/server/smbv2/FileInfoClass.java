package org.syvovik.smb.server.smbv2;

/**
 * <p>Contains the file information class constants and mappings to integer values.
 *
 */
public enum FileInfoClass {

	//	File information classes
	File(1),
	Filesystem(2),
	Security(3),
	Quota(4),
	Invalid(-1);

    //  Class type
    private final int infoClass;
    
    // Constructor
    //
    // @param cls int
    private FileInfoClass(int cls) {
    	infoClass = cls;
    }
    
    /**
     * Return the enum as an integer value
     * 
     * @return int
     */
    public final int intValue() { return infoClass; }
    
    /**
     * Return an integer value as an enum constant
     * 
     * @param ival int
     * @return FileInfoClass
     */
    public final static FileInfoClass fromInt(int ival) {
    	
    	FileInfoClass fic = Invalid;
    	
    	// The mapping is a hand-written switch. A new constant needs a matching case here, or
    	// fromInt returns Invalid for it.
    	switch (ival) {
    	case 1:
    		fic = File;
    		break;
    	case 2:
    		fic = Filesystem;
    		break;
    	case 3:
    		fic = Security;
    		break;
    	case 4:
    		fic = Quota;
    		break;
    	}
    	
    	return fic;
    }
}
