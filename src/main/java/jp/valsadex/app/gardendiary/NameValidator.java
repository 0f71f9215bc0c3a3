/*
 * Keeps the pool of character names: the built-in names from the client_name string array plus
 * user-added names stored as one comma-separated preference under "CharacterName.list". randomName
 * picks from the whole pool, and addName rejects names containing a comma, then appends and saves
 * at once. The shared instance loads the pool once, when it is first created.
 */
package jp.valsadex.app.gardendiary;

import android.content.Context;

import java.util.ArrayList;

public class NameValidator {
    private static NameValidator instance;
    
    private String [] defaultNames;
    private ArrayList<String> names = new ArrayList<String>();
    /**
     * Comma-joined user names exactly as stored in preferences; addName appends to it.
     */
    private String savedNames = ""; 
    private int errorMessageId = R.string.bar_error_invalid_string;
    private Context context;
    
    NameValidator(Context context){
    	this.context = context.getApplicationContext();
    	loadNames(this.context);
    }
    public static NameValidator getInstance(Context context){
    	if(instance == null){
    		instance = new NameValidator(context);
    	}
    	return instance;
    }
    /**
     * Random.nextInt throws if the pool is empty; otherwise every name is equally likely.
     */
    public static String randomName(Context context){
    	NameValidator nv = NameValidator.getInstance(context);
        return nv.names.get(
        		AppUtils.sharedRandom.nextInt(nv.names.size()));    	
    }
    private void loadNames(Context context){
        defaultNames = context.getResources().getStringArray(R.array.client_name);
        savedNames = AppUtils.getPrefString(
        		context,
        		"CharacterName.list",
        		/*default*/"");
		AppUtils.logDebugObject(NameValidator.this, "load" + savedNames);
        // This local array shadows the field of the same name.
        String [] savedNames = this.savedNames.split(",");
        names.clear();
        for(String defName : defaultNames){
            names.add(defName);
        }
        for(String name : savedNames){
        	// Empty pieces are dropped; an empty preference splits into one empty string, so it
        	// adds no names.
        	if(name.length() > 0){	
                names.add(name);
        	}
        }
        if(AppUtils.isDebug()){
            for(String name : names){
            	AppUtils.logDebugObject(this, "loaded : " + name);
            }        	
        }
    }
    public int getErrorMessageId(){
    	return errorMessageId;
    }
    
    /**
     * A comma would split the name into two entries on the next load, so it is rejected.
     * errorMessageId is only set on failure.
     */
    public boolean validateName(String name){
    	int index = name.lastIndexOf(",");
    	if(index != -1){
    		errorMessageId = R.string.bar_error_invalid_string;
    		return false;
    	} else {
    		return true;
    	}
    	
    }

    public void saveNames(){
    	AppUtils.putPrefString(
    			context, 
    			"CharacterName.list", 
    			savedNames);    	
    }
    /**
     * Updates the in-memory pool and the preference together so randomName sees the new name at
     * once.
     */
    public boolean addName(String name){
    	if(!validateName(name)){
    		return false;
    	}
        names.add(name);
        if(savedNames.length() > 0){
            savedNames += ",";
        }
        savedNames += name;    
        saveNames();
		AppUtils.logDebugObject(this, "add save: " + savedNames);
    	return true;
    }
}
