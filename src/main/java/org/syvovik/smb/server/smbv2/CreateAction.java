package org.syvovik.smb.server.smbv2;

/**
 * <p>Contains the create action that was performed </p>
 *
 */
public enum CreateAction {

	//	Action that was performed
	SUPERSEDED(0),				//	SUPERCEDED
	/**
	 * intValue returns the number given to each constant, so reordering the constants does not
	 * change their values.
	 */
	OPENED(1),					//	OPENED
	CREATED(2),					//  CREATED
	OVERWRITTEN(3);				//  OVERWRITTEN
	
    //  Enum value
    private final int actionTyp;
    
    // Constructor
    //
    // @param typ int
    private CreateAction(int typ) {
    	actionTyp = typ;
    }
    
    /**
     * Return the enum as an integer value
     * 
     * @return int
     */
    public final int intValue() { return actionTyp; }
}
