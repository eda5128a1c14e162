package blackboard.cms.personalsettings;

import blackboard.data.ValidationException;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.UserRegistryEntryManager;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

/**
 * Singleton with no state of its own. Every public method without a user id argument takes the
 * user from the current request context, so it needs a context that carries a user.
 */
public final class PersonalSettingsManager 
{
   private PersonalSettingsManager() {}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized PersonalSettingsManager getInstance() 
	{
		if (_instance == null) 
		{
			_instance = new PersonalSettingsManager();
		}
		return _instance;
	}
	
	/**
	 * Retrieves the user's personal preference for Content Collection
	 * home page from the user registry.
	 * @return A <code>CSHomePage</code> object or <code>null</code> if one
	 * not found in the registry or the home page could not be found.
	 * @throws PersistenceException
	 */
	public CSHomePage getCSHomePage() throws PersistenceException 
	{
		String registrySetting = getRegistrySetting(getUserId(), CS_HOME_PAGE_SETTING_NAME);
		CSHomePage homePage = null;
		if(registrySetting != null) 
		{
			try
			{
				// A stored setting whose home page can no longer be found is treated like no
				// setting at all, and null is returned.
				homePage = CSHomePage.createFromRegistrySetting(registrySetting);
			}
			catch (HomePageNotFoundException e)
			{
			}
		}
		return homePage;		
	}
	
   public boolean getWorkflowNotificationOptOut()
   {
      return getWorkflowNotificationOptOut(getUserId());
   }
   
   public boolean getWorkflowNotificationOptOut(Id userId)
   {
      try
      {
         String registrySetting = getRegistrySetting(userId, CS_WORKFLOW_NOTIFICATIONS_SETTING_NAME);
         // Boolean.valueOf yields true only for "true" in any letter case. Any other stored text,
         // and a missing entry, reads as not opted out.
         return registrySetting == null ? false : Boolean.valueOf(registrySetting).booleanValue();
      }
      catch (PersistenceException e)
      {
         // Persistence failures are logged and reported as false, so callers never see the
         // exception.
         _log.logError("Could not get the workflow notification opt-out setting for user: " + userId, e);
      }
   
      return false;
   }
   
   public void setWorklfowNotificationsOptOut(boolean suppress) throws PersistenceException, ValidationException
   {
      // Stored as "true" or "false", which getWorkflowNotificationOptOut parses back.
      saveRegistrySetting(Boolean.toString(suppress), getUserId(), CS_WORKFLOW_NOTIFICATIONS_SETTING_NAME);
   }

   private String getRegistrySetting(Id userId, String registryKey) throws PersistenceException
	{
	   UserRegistryEntry regEntry = UserRegistryEntryManager.loadByUserIdAndKey(userId, registryKey);
	   String regEntryValue = null;
	   
	   if(regEntry != null)
	   {
	      regEntryValue = regEntry.getValue();
	   }
	   
	   return regEntryValue;
	}
	
	/**
	 * Saves the folder path and bookmark of the user request as the personal
	 * preference for Content Collection Home page.
	 * @throws PersistenceException
	 */
	public void setCSHomePage(UserRequest userRequest) throws PersistenceException, ValidationException
	{
      CSHomePage csHomePage = CSHomePage.valueOf(userRequest.getFolderPath(), userRequest.getBookMarkId());
      saveRegistrySetting(csHomePage.getRegistryValue(),getUserId(), CS_HOME_PAGE_SETTING_NAME);	   
	}
	
	private Id getUserId() 
	{
		ContextManager cm = ContextManagerFactory.getInstance();
		return cm.getContext().getUserId();	
	}
	
	/**
	 * Removes CMS Home page user registry entry.
	 * @param userId
	 * @throws PersistenceException
	 */
	private void removeRegistrySetting(Id userId) throws PersistenceException
	{
		// Deletes only the home page key; the workflow notification opt-out entry is left in
		// place.
		UserRegistryEntryManager.deleteByUserIdAndKey(userId, CS_HOME_PAGE_SETTING_NAME);
	}
	
	/**
    * Saves the given value under the registry key for the user,
    * creating the registry entry if it does not exist yet.
    * @throws ValidationException 
	 */
	private void saveRegistrySetting(String homePageInfo, Id userId, String registryKey) 
	                   throws PersistenceException, ValidationException
	{
	   // When an entry for this user and key exists, its value is overwritten. Only a missing
	   // entry gets a new one, bound to the user id.
	   UserRegistryEntry regEntry = UserRegistryEntryManager.loadByUserIdAndKey(userId, registryKey);
	       
	   if(regEntry != null)
	   {
         regEntry.setValue(homePageInfo);
	   }
	   else
	   {
	      regEntry = new UserRegistryEntry(registryKey, homePageInfo);
	      regEntry.setUserId(userId);
	   }

	   UserRegistryEntryManager.save(regEntry);
	}
	
	/**
	 * Removes User's Personal preference for Home page,
	 * so that the home page defaults to default
	 * for the Tool
	 * @throws PersistenceException
	 */
	public void removeCSHomePage() throws PersistenceException
	{
		removeRegistrySetting(getUserId());
	}
	
	private static PersonalSettingsManager _instance;
	private static final String CS_HOME_PAGE_SETTING_NAME = "bbcms_userpref_homepage";
	private static final String CS_WORKFLOW_NOTIFICATIONS_SETTING_NAME = "bbcms_suppress_workflow_notifications";
	private static final LogService _log = LogServiceFactory.getInstance();
}
