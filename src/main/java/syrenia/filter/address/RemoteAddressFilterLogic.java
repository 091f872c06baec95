/*
 * Decides whether a remote address string is permitted, using comma-separated lists of regular
 * expressions for deny and allow. An instance is configured through chained id, allow and deny
 * calls and then sealed by complete(), after which those setters throw IllegalStateException; the
 * three-argument constructor does all four steps. allowRequest checks denies before allows, so an
 * address matching both lists is refused. If nothing matches, it allows the address only when a
 * deny list exists and the allow list is empty.
 */
package syrenia.filter.address;

import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

public class RemoteAddressFilterLogic {

    private static final Logger logger = Logger.getLogger(RemoteAddressFilterLogic.class);
    
    protected String id;
    /**
     * These start as empty arrays so allowRequest can loop before allow or deny is called;
     * destroy() sets them to null, so allowRequest must not run after it.
     */
    protected Pattern[] allows = new Pattern[0];
    protected Pattern[] denies = new Pattern[0];
    protected boolean complete = false;
    
    public RemoteAddressFilterLogic() {
    }
    
    public RemoteAddressFilterLogic(String id, String allow, String deny) {
        // The id is set first because allow and deny put it in their log and exception messages; a
        // different order would show null there.
        id(id);
        allow(allow);
        deny(deny);
        complete();
    }
    
    public RemoteAddressFilterLogic id(String id) {
        if(complete){throw new IllegalStateException("Unable to set Id to "+id+" after complete() has been called");}
        // A null id falls back to Object.toString(), which still gives each instance a distinct
        // name in messages.
        this.id = (null==id)?this.toString():id;
        return this;
    }
    
    public RemoteAddressFilterLogic allow(String value) {
        if(complete){throw new IllegalStateException("Unable to set allow to "+value+" after complete() has been called");}
        // Each call replaces the whole previous list rather than adding to it.
        allows = precalculate("allow", value);
        if(logger.isDebugEnabled()) {logger.debug(id+" calculated allows of length: "+allows.length+" from '"+value+"'");}
        return this;
    }
    
    public RemoteAddressFilterLogic deny(String value) {
        if(complete){throw new IllegalStateException("Unable to set deny to "+value+" after complete() has been called");}
        denies = precalculate("deny", value);
        if(logger.isDebugEnabled()) {logger.debug(id+" calculated denies of length: "+denies.length+" from '"+value+"'");}
        return this;
    }
    
    public RemoteAddressFilterLogic complete() {
        complete = true;
        return this;
    }

    /**
     * Returns an empty array for null or blank input. Otherwise it appends a comma so the last
     * entry ends like the others, then cuts, trims and compiles one entry per comma. For example,
     * " 10\\..*, 127\\.0\\.0\\.1 " gives two patterns. Because every comma separates entries, no
     * entry can contain one. An empty entry such as the middle of "a,,b" compiles to a pattern
     * that matches only the empty string.
     */
    protected Pattern[] precalculate(String type, String list) {
        if (list == null) { return new Pattern[0]; }
        list = list.trim();
        if (list.length() < 1) { return new Pattern[0]; }
        
        list += ",";
        ArrayList<Pattern> reList = new ArrayList<Pattern>();
        while (list.length() > 0) {
            int comma = list.indexOf(',');
            if (comma < 0) {
                break;
            }

            String pattern = list.substring(0, comma).trim();
            try {
                reList.add(Pattern.compile(pattern));
            }
            catch (PatternSyntaxException e) {
                // A bad entry stops the whole list, because the field is assigned only when this
                // method returns. The error surfaces at configuration time rather than per
                // request.
                throw new IllegalArgumentException(id+" - illegal remote addr filter pattern " + pattern, e);
            }
            if(logger.isInfoEnabled()) {logger.info(id + " - added " + type + " pattern: " + pattern.toString());}
            list = list.substring(comma + 1);
        }

        return reList.toArray(new Pattern[reList.size()]);
    }

    /**
     * Perform the filtering that has been configured for this filter, matching
     * against the "Allow" and "Deny" filters.
     * 
     * @param address
     *                The remote address to be checked
     * @returns true if access is granted
     */
    public boolean allowRequest(String address) {
        //denies first
        for(int i=0; i<denies.length; i++) {
            if (denies[i].matcher(address).matches()) {			
                if(logger.isDebugEnabled()) {logger.debug(id+" - DENY - Client address "+address+" matched deny pattern "+denies[i].pattern());}
                return false;
            }
        }

        if(logger.isDebugEnabled()) {logger.debug(id+" - CHECK - Client address "+address+" did not match any deny patterns");}
        
        //then allows
        for(int i=0; i<allows.length; i++) {
            if (allows[i].matcher(address).matches()) {			
                if(logger.isDebugEnabled()) {logger.debug(id+" - ALLOW - Client address "+address+" matched allow pattern "+allows[i].pattern());}
                return true;
            }
        }
        
        if(logger.isDebugEnabled()) {logger.debug(id+" - CHECK - Client address "+address+" did not match any allow patterns");}

        // Allow if denies specified but no allows
        if (denies.length > 0 && allows.length == 0) {
            if(logger.isDebugEnabled()) {logger.debug(id+" - ALLOW - Client address "+address+" did not match any deny patterns and empty allow");}
            return true;
        }
        
        // Deny this request
        if(logger.isDebugEnabled()) {logger.debug(id+" - DENY - Client address "+address+" did not match any deny or allow patterns");}
        return false;
    }
    
    public void destroy() {
        allows = null;
        denies = null;
    }
}
