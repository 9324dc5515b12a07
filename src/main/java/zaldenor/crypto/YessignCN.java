/*
 * Splits a certificate common name at its last ')' and last '(' into two names, a four-character
 * code and a trailing id; parts that cannot be found stay null.
 */
package zaldenor.crypto;

public class YessignCN {
	
	private String kName;
	private String eName;
	private String orgCode;
	private String id;
	
	public YessignCN( String CN ) {
		parse_cn_value( CN );
	}

	public String getEName() {
		return eName;
	}

	public String getId() {
		return id;
	}

	public String getKName() {
		return kName;
	}

	public String getOrgCode() {
		return orgCode;
	}
	
	private void parse_cn_value( String CN ) {
		
		int pos = CN.lastIndexOf( ')' );
	
		if ( pos == -1 ) return;
		// For "AB(CD)0012345", ')' is at index 5, which gives code "0012" and id "345"; shorter
		// tails leave every field null.
		if ( CN.length() < ( pos + 5 )) return;
		
		orgCode = CN.substring( pos+1, pos+5 );
		id = CN.substring( pos+5 );
	
		pos = CN.lastIndexOf( '(' );
		if ( pos == -1 ) return;
	
		kName = CN.substring( 0, pos );
		eName = CN.substring( pos+1, CN.lastIndexOf ( ')' ) );
	}
}
