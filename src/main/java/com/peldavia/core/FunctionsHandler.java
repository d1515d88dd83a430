package com.peldavia.core;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.util.Log;

import com.peldavia.exceptions.LoginException;
import com.peldavia.exceptions.UnknownClientException;
import com.peldavia.exceptions.UnknownRepositoryException;
import com.peldavia.exceptions.UnknownVerificationException;
import com.peldavia.exceptions.UploadRepositoryException;
import com.peldavia.objects.impl.DownloadFile;
import com.peldavia.objects.impl.User;
import com.peldavia.sdk.api.clients.ClientTypes;
import com.peldavia.sdk.api.clients.Connection;
import com.peldavia.sdk.api.clients.communication.GetWorkflowImage_Response;
import com.peldavia.sdk.api.clients.communication.ItemList;
import com.peldavia.sdk.api.clients.communication.QuestionSettings;
import com.peldavia.sdk.api.clients.communication.WorkflowSettings;
import com.peldavia.sdk.api.repository.ImageFormat;
import com.peldavia.sdk.api.repository.communication.GetFileThumbnail_Response;
import com.peldavia.sdk.api.repository.communication.RepositoryFile;
import com.peldavia.sdk.api.repository.communication.RepositoryFolder;
import com.peldavia.sdk.api.repository.communication.RepositoryObject;
import com.peldavia.sdk.api.verification.communication.VerificationDocument;
import com.peldavia.sdk.api.verification.communication.VerificationVariable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

 /**
  * This class contains the most of the logic of the client's application.
  * This class is a singleton, so use it in the following way:
  * <pre>
  * FunctionsHandler.getInstance().doSomething();
  * </pre>
  */

public class FunctionsHandler  {
	/**
	 * Created lazily by getInstance and set back to null by releaseInstance, so the next
	 * getInstance after a release builds a fresh object with default state.
	 */
	private static FunctionsHandler instance = null;
	
	// SDK clients
	private Connection networkConnection;
	/**
	 * Null until connectRepository; each later call disconnects the existing connection before
	 * replacing it.
	 */
	private com.peldavia.sdk.api.repository.Connection repositoryConnection;
	/**
	 * Built by either connectVerification overload; a second connect disconnects the old
	 * connection first.
	 */
	private com.peldavia.sdk.api.verification.Connection verificationConnection;
	
	// results of the client, repository and verification permission checks
	private boolean allowed;
	/**
	 * Assigned only when Configuration has a user; otherwise it keeps the previous check's result,
	 * which is false on a fresh instance. connectRepository throws unless it is true.
	 */
	private boolean repoAllowed;
	/**
	 * Both connectVerification overloads throw unless this ends up true after their optional
	 * login.
	 */
	private boolean veriAllowed;
	
	// verification client objects
	private List<VerificationDocument> verificationDocuments;
	/**
	 * Filled by setApproveDocuement; this class only adds to the list and hands the same list out
	 * through getApproveDocuements.
	 */
	private List<VerificationDocument> approveDocuement;
	/**
	 * Filled by setRejectDocuement; this class only adds to it, in the same way as the approve
	 * list.
	 */
	private List<VerificationDocument> rejectDocuement;
	/**
	 * Only written by setSelVeriDocument and read back by getSelVeriDocument; no other method here
	 * uses it.
	 */
	private VerificationDocument selVeriDocument;
	/**
	 * Every variable of the last document loaded by retrieveVerificationVariable;
	 * updateServerVariable edits these objects in place and saveVariable sends the whole list.
	 */
	private List<VerificationVariable> verificationVariables;
	/**
	 * Variables whose getUser() is true. They are the same objects as in verificationVariables, so
	 * edits made through updateServerVariable show up here too.
	 */
	private List<VerificationVariable> verificationUserVariables;
	/**
	 * Variables whose getUser() is false, sharing their objects with verificationVariables.
	 */
	private List<VerificationVariable> verificationServerVariables;
	
	// repository client objects
	private List<RepositoryObject> selRepoObjects;
	/**
	 * Result of the last searchRepository call, kept apart from folder browsing so
	 * setSelectedRepoObject can look an id up in either set.
	 */
	private List<RepositoryObject> selRepoSearcObjects;
	private List<RepositoryFolder> selRepoFolders;
	private List<RepositoryFile> selRepoFiles;
	
	//	this list contains all the timeout listeners currently registered
		private List timeoutListeners;
		
		/**
		 * setAnswers inserts with List.add(index, value), so an index larger than the current size
		 * throws IndexOutOfBoundsException.
		 */
		private List<String> answers;

	
	/**
	 * Null means not loaded yet, which makes retrieveTemplates fetch even when refresh is false.
	 */
	private List<WorkflowSettings> workflows;
	/**
	 * Set by setSelectedWorkflow when an id matches, or directly through setWorkflow.
	 */
	private WorkflowSettings workflow;
	/**
	 * retrieveWorkflowsImage adds only the icons that arrive, so positions here need not line up
	 * with positions in workflows.
	 */
	private List<Drawable> workflowsImages;
	/**
	 * Starts as an empty DrawableContainer; getWorkflowsImage returns it and no method here
	 * replaces it.
	 */
	private Drawable workflowsImage;
	//true if user must log in
	private boolean isLoginRequired;
	//the user currently logged in, null if none
	private User loggedUser;
	//true if the connection has been opened with the server
	private boolean isConnected;
	//true if the repository connection has been opened with the server
	private boolean isRepoConnected;
	//true if the verification connection has been opened with the server
	private boolean isVeriConnected;
	//id of the workflow selected by the user
	private int selectedWorkflow;
	/**
	 * Filled only by callers through setQuestionSettingsList.
	 */
	private List<QuestionSettings> questionSettingsList;
	/**
	 * Replaced by retrieveItemList and reset to null by clear().
	 */
	private List<ItemList> pickList;
	/**
	 * The connect methods set it to "1" after their login step; loginSilent only calls the server
	 * while it equals "1".
	 */
	private String serverVersion;
	private int dimQuestionList;
	/**
	 * Holds the text from an SDK connection's getLastError; it starts empty and can become null
	 * when the SDK reports no error text.
	 */
	private String errorServer;
	private String bottomMessage;
	
	/**
	 * This class only sets it to null. When a caller has it non-null, setSelectedRepoObject
	 * searches it first while not searching.
	 */
	private List<RepositoryObject> objects;
	/**
	 * Chosen by id in setSelectedRepoObject or set directly by setRepoObject.
	 */
	private RepositoryObject object;
	/**
	 * -1 means nothing selected; setSelectedRepoObject moves the previous value into
	 * fatherSelectedObject before storing the new id.
	 */
	private int selectedObject;
	/**
	 * Id selected before the current one, which gives a single step of back navigation; starts at
	 * -1.
	 */
	private int fatherSelectedObject;
	/**
	 * Written by retrieveObjectImage, and set to null when the server returns no response.
	 */
	private Drawable objectImage;
	
	// download
	private Drawable documentImage;
	/**
	 * retrieveDocumentImages appends to this list, one entry per page that answers. This class
	 * only appends and never empties it, so repeated calls accumulate pages.
	 */
	private List<Drawable> documentImages;
	/**
	 * Share id from the last successful getDownloadUrl; null before any download.
	 */
	private String idShareDownloadFile;
	/**
	 * Each share created by downloadFileFromRepository with start true; a call with start false
	 * releases them together and empties the list.
	 */
	private List<DownloadFile>SharedFiles;
	/**
	 * True only while getDownloadUrl runs, or when set through setInDownload. While it is true, a
	 * stop request in downloadFileFromRepository only logs.
	 */
	private boolean inDownload;
	
	// upload
	private String uploadFile;
	
	// temporary pdf print document
	
	private String tempDownload;
	
	
	// the constructor is hidden so we can implement the singleton pattern 
	private FunctionsHandler() {
		// Lists that other methods add to or clear without a null check (timeoutListeners,
		// answers, workflowsImages, documentImages, SharedFiles, approve and reject lists) are
		// created here so those calls work before any connect.
		networkConnection = null;
		repositoryConnection = null;
		verificationConnection = null;
		timeoutListeners = new ArrayList();
		workflows = null;
		workflow = null;
		workflowsImages = new ArrayList<Drawable>();
		// An empty DrawableContainer rather than null, so the image getters return an object
		// before anything is fetched.
		workflowsImage = new DrawableContainer();
		//login is not required by default
		isLoginRequired = false;
		//the selection has no user logged in
		loggedUser = null;
		//when start the server isn't connected
		isConnected = false;
		// set repository server to not connected
		isRepoConnected = false;
		// set verification server to not connected
		isVeriConnected = false;
		//selected workflow, set default to 0
		selectedWorkflow = 0;
		//list of question for the selected workflow
		questionSettingsList = null;
		//list of item for pick and pick multi question settings
		pickList = null;
		answers = new ArrayList<String>();
		dimQuestionList = 0;
		errorServer = "";
		bottomMessage = "";
		// list of objects
		objects = null;
		// object selected
		selectedObject = -1;
		// -1 marks "no selection" for both the current and the previous object id.
		fatherSelectedObject = -1;
		selRepoObjects = null;
		selRepoSearcObjects = null;
		selRepoFolders = null;
		selRepoFiles = null;
		objectImage = new  DrawableContainer();
		// download
		documentImage = new  DrawableContainer();
		documentImages = new ArrayList<Drawable>();
		idShareDownloadFile = null;
		SharedFiles = new ArrayList<DownloadFile>();
		inDownload = false;
		// upload
		uploadFile = null;
		// verification client
		verificationDocuments = null;
		approveDocuement = new ArrayList<VerificationDocument>();
		rejectDocuement = new ArrayList<VerificationDocument>();
		selVeriDocument = null;
		verificationVariables = null;
		verificationUserVariables = null;
		verificationServerVariables = null;
		// version of the server connected
		serverVersion = "1";
	}
	
	
	
 	/**
     * This function is used to obtain a reference to the only instance of this class.
     * All other ways, including the constructor are locked.
     * @return     the current instance of this class.
     */
	public static FunctionsHandler getInstance() {
		// No locking: the first caller builds the instance, and later callers get the same one
		// until releaseInstance sets it back to null.
		if(instance == null) {
			Log.d("Convert+ShareMobile","FunctionsHandler >> New instance created." );
			instance = new FunctionsHandler();
		}
		return instance;
	}
	
    /**
     * This function is used to release the current instance of this class.
     */
	public void releaseInstance() {
	// release data structures
	objects = null;
	// Only drops references so the objects can be garbage collected; the SDK connections get no
	// logout or dispose call here, since the disconnect methods are what do that.
	workflows = null;
	serverVersion = null;
	workflowsImages = null;
	pickList  = null;
	questionSettingsList = null;
	answers = null;
	// release client
	networkConnection = null;
	repositoryConnection = null; 
	verificationConnection = null;
	// Cleared before being nulled, so any other holder of this same list object sees it emptied.
	timeoutListeners.clear();
	timeoutListeners = null;
	errorServer = null;
	bottomMessage = null;
	idShareDownloadFile = null;
	tempDownload = null;
	uploadFile = null;
	// After this, getInstance builds a new object, while references already held to this one keep
	// pointing at its released, mostly null fields.
	instance = null; 
	// release repository
	selRepoFiles = null;
	selRepoFolders = null;
	selRepoObjects = null;
	selRepoSearcObjects = null;
	// release verification
	verificationDocuments = null;
	verificationVariables = null;
	verificationUserVariables = null;
	verificationServerVariables = null;
	selVeriDocument = null;
	// release lists
	SharedFiles = null;
	try {
		this.finalize();
	}
	catch (Throwable t) {
	
	}
	
}
	
	public String getErrorServer() {
		return this.errorServer;
	}
	
	public void setErrorServer(String errormessage) {
		this.errorServer = errormessage;
	}
	
	public String getBottomMessage(){
		return this.bottomMessage;
	}
	
	public void setBottomMessage(String bottomMessage){
		this.bottomMessage = bottomMessage;
	}
	
	public int getDimQuestionList(){
		return dimQuestionList;
	}
	
	public void setDimQuestionList(int dim){
		this.dimQuestionList = dim;
	}
	
	public List<ItemList> getSelectedItemList(){
		return this.pickList;
	}
	
	public void setSelectedItemList(List picklist){
		this.pickList = picklist;
	}
	
	public List<ItemList> retrieveItemList(int workflowID, int questionID) throws Exception{
		// Asks the workflow connection for the pick items of one question, stores them in pickList
		// so getSelectedItemList returns them later, and returns that same list.
		Log.d("Convert+ShareMobile", "FunctionsHandler >> retrieveItemList: "+workflowID+", "+questionID);
		try{
			// A failure is passed on to the caller, so the previous question's list is never
			// returned as this one's.
			pickList = networkConnection.getItemList(workflowID, questionID);
			// If the SDK returns null, size() throws here; that exception lands in the catch and
			// is rethrown like any other, leaving pickList null.
			Log.d("Convert+ShareMobile", "FunctionsHandler >> retrieveItemList: successfull "+pickList.size());
		}catch(Exception e){
			Log.e("Convert+ShareMobile", "FunctionsHandler >> retrieveItemList Catched Exception: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
		return pickList;
	}
	
	public List<QuestionSettings> getQuestionSettingsList() {
		return questionSettingsList;
	}

	public void setQuestionSettingsList(List<QuestionSettings> questions) {
		this.questionSettingsList = questions;
	}
	
	public List<String> getAnswers() {
		return answers;
	}

	public void setAnswers(int id, String value) {
		// Inserts and shifts later entries right instead of replacing; with answers ["a","b"],
		// setAnswers(0,"c") gives ["c","a","b"].
		this.answers.add(id, value);
	}

	// functions used to return the current application state 
	public List<RepositoryObject> getObjects() {
		return objects;
	}
	
	//	functions used to return the current application state in particular the DMS 
		public List<WorkflowSettings> getWorkflows() {
			return workflows;
		}
	
	public void setWorkflows(List<WorkflowSettings> workflows) {
		this.workflows = workflows;
	}
	
	/**
	 * Replaces the list that retrieveWorkflowsImage clears and refills, so a list passed in here
	 * is emptied by the next retrieve.
	 */
	public void setWorkflowsImages(List<Drawable> workflowsImages) {
		this.workflowsImages = workflowsImages;
	}
	
	public List<Drawable> getWorkflowImages() {
		return workflowsImages;
	}
	
	public void connectRepository(String server, int port, String clientID)throws LoginException , UnknownRepositoryException, Exception {
	// A failing disconnect of the old connection is only recorded in errorServer and logged; the
	// new connection is built anyway.
	Log.d("Convert+ShareMobile", "FunctionsHandler >> Repository Connect " );
	if(repositoryConnection != null) {
		try{
		disconnectRepository();	
		}
		catch (Exception e) {
			setErrorServer(repositoryConnection.getLastError());
			Log.e("Convert+ShareMobile", "FunctionsHandler >> Repository disconnect Catched Exception: " , e);
		}
	}
	int active_port = port+3;
	boolean ssl = false;
	// split gives a single part when there is no scheme. With a scheme other than http or https,
	// neither branch runs and server keeps its full text, scheme included.
	String[] partsServer = server.split("://");
	if(partsServer.length > 1)
	{
	if(partsServer[0].equals("http"))
	{
	server = partsServer[1];
	}
	else if(partsServer[0].equals("https"))
	{
	server = partsServer[1];
	ssl = true;
	active_port = port + 4;
	}
	}else
	{
	server = partsServer[0];
	}
	Log.d("Convert+ShareMobile", "FunctionsHandler >> Connecting to repository: "+server + ":" +active_port+" from: "+clientID+"with SSL: "+ssl );
	repositoryConnection = new com.peldavia.sdk.api.repository.Connection(server , active_port , clientID ,  ssl);
	try {
		// if user specify credentials
		if(Configuration.getInstance().getUser() != null){
			repoAllowed = repositoryConnection.login(Configuration.getInstance().getUser(), Configuration.getInstance().getPassword());
		}
	Log.d("Convert+ShareMobile", "FunctionsHandler >> Repository Client IsAllowed: " + repoAllowed);
	serverVersion = "1";
	Log.d("Convert+ShareMobile", "FunctionsHandler >> Connected to server version: " + serverVersion);
	if(!repoAllowed) {
		// A refused login counts as a real error only when the last error is neither null nor the
		// text "null". That case becomes UnknownRepositoryException with the message; otherwise a
		// LoginException with an empty message is thrown.
		if (repositoryConnection.getLastError() != null && repositoryConnection.getLastError().compareTo("null")!=0) {
		throw  new UnknownRepositoryException(repositoryConnection.getLastError());
		}
	throw new LoginException("");
	}
	// Set only after permission succeeds; download, delete and upload throw
	// UnknownRepositoryException while it is false.
	isRepoConnected = true;
	}
	catch (UnknownRepositoryException myEx) {
	// Only the message is carried over. Exception types not caught here, other than IOException,
	// pass out unchanged.
	throw new UnknownRepositoryException(myEx.getMessage());
	}
	catch (IOException e) {
	throw new IOException();
	}
	

	}	
	
	public void connectVerification(String server, int port, String clientID)throws LoginException , UnknownVerificationException, Exception {
		// Same address handling, port choice and permission test as connectRepository, but against
		// the verification service, with the credentials taken from Configuration.
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Verification Connect start... " );
		if(verificationConnection != null) {
			try{
			disconnectVerification();	
			}
			catch (Exception e) {
				setErrorServer(verificationConnection.getLastError());
				Log.e("Convert+ShareMobile", "FunctionsHandler >> Verication disconnect Catched Exception: " , e);
			}
		}
		int active_port = port+3;
		boolean ssl = false;
		String[] partsServer = server.split("://");
		if(partsServer.length > 1)
		{
		if(partsServer[0].equals("http"))
		{
		server = partsServer[1];
		}
		else if(partsServer[0].equals("https"))
		{
		server = partsServer[1];
		ssl = true;
		active_port = port + 4;
		}
		}else
		{
		server = partsServer[0];
		}
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Connecting to verification: "+server + ":" +active_port+" from: "+clientID+"with SSL: "+ssl );
		verificationConnection = new com.peldavia.sdk.api.verification.Connection(server , active_port , clientID ,  ssl);
		// Logged as soon as the connection object exists, before any login is attempted.
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Verification Connect successful... " );
		try {
			// if user specify credentials
			if(Configuration.getInstance().getUser() != null){
				veriAllowed = verificationConnection.login(Configuration.getInstance().getUser(), Configuration.getInstance().getPassword());
			}
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Verification Client IsAllowed: " + veriAllowed);
		serverVersion = "1";
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Connected to server version: " + serverVersion);
		// Uses the same null-or-"null" last-error test as connectRepository to choose between
		// UnknownVerificationException and LoginException.
		if(!veriAllowed) {
			if (verificationConnection.getLastError() != null && verificationConnection.getLastError().compareTo("null")!=0) {
			throw  new UnknownVerificationException(verificationConnection.getLastError());
			}
		throw new LoginException("");
		}
		isVeriConnected = true;
		}
		catch (UnknownVerificationException myEx) {
		throw new UnknownVerificationException(myEx.getMessage());
		}
		catch (IOException e) {
		throw new IOException();
		}
		

		}
	
	public void connectVerification(String server, int port, String user, String password, String clientID)throws LoginException , UnknownVerificationException, Exception {
		// Differs from the other overload only in where the credentials come from: the caller
		// instead of Configuration. A null user skips the login, which leaves veriAllowed as it
		// was.
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Verification for service connect start... " );
		if(verificationConnection != null) {
			try{
			disconnectVerification();	
			}
			catch (Exception e) {
				setErrorServer(verificationConnection.getLastError());
				Log.e("Convert+ShareMobile", "FunctionsHandler >> Verication for service disconnect Catched Exception: " , e);
			}
		}
		int active_port = port+3;
		boolean ssl = false;
		String[] partsServer = server.split("://");
		if(partsServer.length > 1)
		{
		if(partsServer[0].equals("http"))
		{
		server = partsServer[1];
		}
		else if(partsServer[0].equals("https"))
		{
		server = partsServer[1];
		ssl = true;
		active_port = port + 4;
		}
		}else
		{
		server = partsServer[0];
		}
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Connecting to verification for service: "+server + ":" +active_port+" from: "+clientID+"with SSL: "+ssl );
		verificationConnection = new com.peldavia.sdk.api.verification.Connection(server , active_port , clientID ,  ssl);
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Verification for service Connect successful... " );
		try {
			// if user specify credentials
			if(user != null){
				// The password is passed exactly as given, including null.
				veriAllowed = verificationConnection.login(user, password);
			}
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Verification for service Client IsAllowed: " + veriAllowed);
		serverVersion = "1";
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Connected to server version: " + serverVersion);
		if(!veriAllowed) {
			if (verificationConnection.getLastError() != null && verificationConnection.getLastError().compareTo("null")!=0) {
			throw  new UnknownVerificationException(verificationConnection.getLastError());
			}
		throw new LoginException("");
		}
		isVeriConnected = true;
		}
		catch (UnknownVerificationException myEx) {
		throw new UnknownVerificationException(myEx.getMessage());
		}
		catch (IOException e) {
		throw new IOException();
		}
		}
	
	/**
	 * Create a new network connection with the specified server and port number
	 * @param server
	 * @param port
	 * @param clientID
	 * @throws UnknownClientException
	 */
	public void connect(String server, int port, String clientID) throws UnknownClientException, Exception {
	// Opens the main workflow connection, copies server configuration into Configuration's static
	// parameters, then checks whether this device and user may use the server.
	Log.d("Convert+ShareMobile", "FunctionsHandler >> Connect " );
		if(networkConnection != null) {
			try{
			disconnect();	
			}
			catch (Exception e) {
			setErrorServer(networkConnection.getLastError());
			Log.e("Convert+ShareMobile", "FunctionsHandler >> Disconnect Catched Exception: " , e);
			}
		}	
		
		
		int active_port = port + 3;
		boolean ssl = false;
		String[] partsServer = server.split("://");
		if(partsServer.length > 1)
		{
		if(partsServer[0].equals("http"))
		{
		server = partsServer[1];
		}
		else if(partsServer[0].equals("https"))
		{
		server = partsServer[1];
		ssl = true;
		// Only this connect method stores the SSL choice in preferences. It is set for https and
		// not reset for an http or plain address.
		CoreFactory.Prefs().setSsl(true);
		active_port = port + 4;
		}
		}else
		{
		server = partsServer[0];
		}
		
		networkConnection = new Connection(server, active_port , clientID, ClientTypes.Mobile, ssl);	
		// Always retrieve the server configuration
		try
		{
		// Get configuration settings from server.
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Get Configuration value from server");
		// org.json's getString throws on a missing key, and any parse or number error lands in the
		// Throwable catch, which only logs. Settings read before the failure stay applied: if
		// "AllowRepository" is missing, DefaultFolder, KeepOriginal and AllowFolderBrowse are
		// updated, while AllowVerification and EnforcePolicy keep their earlier values.
		JSONObject obj = new JSONObject(networkConnection.getConfiguration(clientID, ""));
		// Override the default parameters if they are available from the server configuration
		Configuration.SPARAM_DEFAULTFOLDER = obj.getString("DefaultFolder");
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Default folder: " + Configuration.SPARAM_DEFAULTFOLDER);
		
		if(obj.getString("KeepOriginal") != null)
			Configuration.SPARAM_KEEPORIGINAL = Integer.parseInt(obj.getString("KeepOriginal"));
			Log.d("Convert+ShareMobile", "FunctionsHandler >> Keep original: " + Configuration.SPARAM_KEEPORIGINAL);
		
		if(obj.getString("AllowFolderBrowse") != null)
			Configuration.SPARAM_ALLOWFOLDERBROWSE = Integer.parseInt(obj.getString("AllowFolderBrowse"));
			Log.d("Convert+ShareMobile", "FunctionsHandler >> AllowFolderBrowse: " + Configuration.SPARAM_ALLOWFOLDERBROWSE);
		
		if(obj.getString("AllowRepository") != null)
			Configuration.SPARAM_ALLOWREPOSITORY = Integer.parseInt(obj.getString("AllowRepository"));
			Log.d("Convert+ShareMobile", "FunctionsHandler >> AllowRepository: " + Configuration.SPARAM_ALLOWREPOSITORY);
		
		if(obj.getString("AllowVerification") != null)
			Configuration.SPARAM_ALLOWVERIFICATION = Integer.parseInt(obj.getString("AllowVerification"));
			Log.d("Convert+ShareMobile", "FunctionsHandler >> AllowVerification: " + Configuration.SPARAM_ALLOWVERIFICATION);
		
		if(obj.getString("EnforcePolicy") != null)
		Configuration.SPARAM_ENFORCEPOLICY = Integer.parseInt(obj.getString("EnforcePolicy"));
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Enforce policy: " + Configuration.SPARAM_ENFORCEPOLICY);
		}
		catch (Throwable e)
		{
		Log.e("Convert+ShareMobile", "FunctionsHandler >> Could not parse malformed JSON: \"" + networkConnection.getConfiguration(clientID, "") + "\"");
		}
		// The server's default folder reaches preferences only when none is saved there, so a
		// folder the user saved earlier is kept.
		if(CoreFactory.Prefs().getDefaultFolder().isEmpty()){
			CoreFactory.Prefs().setDefaulFolder(Configuration.SPARAM_DEFAULTFOLDER);
		}
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Connecting to: "+server + ":" +active_port+" from: "+clientID+"with SSL: "+ssl );
		try {		
		boolean checkConnection = networkConnection.checkConnection();
		if(checkConnection){
			Log.d("Convert+ShareMobile", "FunctionsHandler >> CheckConnection: " + checkConnection);
		}	
		
		// With nobody logged in, only the device name is checked. With a logged user, name,
		// password and email are sent as well; a logged user with an empty name skips the check
		// and leaves allowed unchanged.
		if(CoreFactory.Funcs().getLoggedUser() == null){
			allowed = networkConnection.clientIsAllowed(Configuration.PARAM_DEVICENAME);
		}else{
			//alredy logged in
			if(!CoreFactory.Funcs().getLoggedUser().getName().equals("")){
				allowed = networkConnection.clientIsAllowed(clientID, CoreFactory.Funcs().getLoggedUser().getName(), CoreFactory.Funcs().getLoggedUser().getPassword(),
						CoreFactory.Funcs().getLoggedUser().getEmail(), "", Configuration.PARAM_DEVICENAME);
			}
		}
		Log.d("Convert+ShareMobile", "FunctionsHandler >> ClienIsAllowed: " + allowed);
		serverVersion = "1";
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Connected to server version: " + serverVersion);
		// A refusal with a nonempty last error throws. A refusal without error text returns
		// normally, with only errorServer set and isConnected left as it was, so callers must read
		// isConnected() to tell.
		if(!allowed) {
			if (networkConnection.getLastError() != null && !networkConnection.getLastError().isEmpty()) {
			throw  new UnknownClientException("");
			}
			setErrorServer(networkConnection.getLastError());
		}
		else {
			// The server decides whether a login is needed; retrieveTemplates reads this flag
			// before loading workflows.
			isLoginRequired =  networkConnection.isLoginRequired();
			Log.d("Convert+ShareMobile", "FunctionsHandler >> Connected to LoginRequired: " + isLoginRequired);
			//can connect properly
			isConnected = true;
		}
		}
		catch (UnknownClientException e) {
			// Rethrown with an empty message, and errorServer is not set on this path.
			throw new UnknownClientException("");
		}	
		catch (IOException e) {
			throw new IOException();
		}
	}	
	
	
	public void disconnectRepository() throws IOException , Exception {
	// logout and dispose run only while the SDK reports a live connection, but isRepoConnected is
	// cleared whenever a connection object exists.
	Log.d("Convert+ShareMobile", "FunctionsHandler >> Repository Disconnecting..." );
	if (repositoryConnection != null) {
	if(repositoryConnection.isConnected()) {
	try {
	repositoryConnection.logout();
	} finally {
	// dispose runs even when logout throws; that exception then propagates to the caller, skipping
	// the isRepoConnected reset.
	repositoryConnection.dispose();
	}
	// actively disconnected user isn't logged in anymore
	}
	isRepoConnected = false;
	}
	}	
	
	public void disconnectVerification() throws IOException , Exception {
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Verification Disconnecting..." );
		// Here a logout that throws skips dispose and leaves isVeriConnected unchanged, as there
		// is no finally block.
		if (verificationConnection != null) {
		if(verificationConnection.isConnected()) {
		verificationConnection.logout();
		verificationConnection.dispose();
		// actively disconnected user isn't logged in anymore
		}
		isVeriConnected = false;
		}
		}	
	
	
	public void disconnect() throws IOException , Exception {
	// Disposes without a logout call. Clearing loggedUser makes the next connect run the
	// device-only permission check.
	Log.d("Convert+ShareMobile", "FunctionsHandler >> Disconnecting..." );
	if (networkConnection != null) {
	if(networkConnection.isConnected()) {
	networkConnection.dispose();
	// actively disconnected user isn't logged in anymore
	}
	loggedUser = null;
	isConnected = false;
	}
	}	
	
	/**
	 * @return true if the user must log in
	 */
	public boolean isLoginRequired() {
		return isLoginRequired;
	}
	
	public void loginSilent(User user) throws Exception
	{
		// The result is only logged, and a false result raises nothing. A null user, a server
		// version other than "1" or an empty name skip the server call entirely.
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Silent login");
			boolean log = false;
			if(user != null)
			{
				Log.d("Convert+ShareMobile", "FunctionsHandler >> user: " + user.getName());
				if (serverVersion.equals("1")) {
					if(!user.getName().isEmpty())
						log = networkConnection.silentLogin(user.getName(), user.getPassword(), null);
					Log.d("Convert+ShareMobile", "FunctionsHandler >> SilentLogin Done" + log);
				}
			}
	}
	
	public boolean login(User user)  throws LoginException , Exception , IllegalArgumentException 
	{
		// When the server requires login, a null or empty name, or a rejected login, returns false
		// with the SDK's last error in errorServer. A null password is sent and stored as an empty
		// string.
		boolean result = false;
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Login");
		// The user's name is read before any null check, so a null user throws
		// NullPointerException.
		Log.d("Convert+ShareMobile", "FunctionsHandler >> user: " + user.getName());
		if(networkConnection.isLoginRequired())
		{
			if(user.getName() == null || user.getName().isEmpty())
			{
				setErrorServer(networkConnection.getLastError());
				return false;
			}
			else
			{
				if (!networkConnection.login(user.getName(), (user.getPassword() == null) ? "" : user.getPassword(), null)) 
				{
					setErrorServer(networkConnection.getLastError());
					return false;
				}
				loggedUser = new User(user.getName(), (user.getPassword() == null) ? "" : user.getPassword());
			}
		}
		// When no login is required, the result depends only on a user left from setLoggedUser or
		// an earlier login, so true here can describe an older session.
		if(loggedUser != null)
		{
			Log.d("Convert+ShareMobile", "FunctionsHandler >> Logged user: " + loggedUser.getName());
			result = true;
		}
		return result;
	}
	
	
	public void logout() {
	Log.d("Convert+ShareMobile", "FunctionsHandler >> Logging out" );
	
	loggedUser = null;
	workflows = null;
	objects = null;
	// The repository is disconnected before the main connection. If the repository step throws,
	// disconnect() is skipped and only the error is recorded.
	try {
	disconnectRepository();
	disconnect();
	}
	catch(Exception e) {
		// errorServer receives the main connection's last error even when it was the repository
		// step that failed.
		setErrorServer(networkConnection.getLastError());
		Log.e("Convert+ShareMobile", "FunctionsHandler >> Logout Error: Catched Exception" , e);
	}
	// Remove all handlers on the timeout
	timeoutListeners.clear();
	// tell the garbage collector to collect
	System.gc();
	// finalize all pending object
	Runtime.getRuntime().runFinalization();
	}
	
	public void retrieveWorkflowsImage() {
		// Fetches one icon per loaded workflow; it does nothing when there is no connection or no
		// workflows are loaded.
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Retrieving workflow images");
		GetWorkflowImage_Response response;

		if(networkConnection != null && workflows != null) {
		// Earlier icons are dropped first, so the list holds only this pass's results.
		workflowsImages.clear();
		for(int i = 0; i< workflows.size(); i++) {
	  	Log.d("Convert+ShareMobile", "FunctionsHandler >> Image for workflow: " +workflows.get(i).getName() );
	  	try {
	  	response = networkConnection.getWorkflowImage(workflows.get(i).getId());
	  	// A null response or null icon adds nothing, which shifts later icons down one place: with
	  	// workflows A, B and C where B has no icon, the list is [iconA, iconC].
	  	if(response != null) {
	  		byte[] imgB = response.getIcon();
	  		if(imgB != null) {
	  		Log.d("Convert+ShareMobile", "FunctionsHandler >> Received image, creating graphics");
	  		ByteArrayInputStream inputStream = new
	  		ByteArrayInputStream(imgB);
	  		Drawable drw = Drawable.createFromStream(inputStream, "workflowImage n."
	  		+ i);
	  		workflowsImages.add(drw);
	  		inputStream.close();
	  		}
	  	}
	  	}
	  	catch(Exception e)
	  	{
	  		// A failure for one workflow is recorded and logged, and the loop goes on with the
	  		// next workflow.
	  		setErrorServer(networkConnection.getLastError());
	  		Log.d("Error", "FunctionHandler >> RetrieveWorkflowsImage Catched Exception: " + e.getMessage());
	  		Log.d("Error", Log.getStackTraceString(e));
	  	}
		}
		}
}
	
	public void retrieveTemplates(User user, boolean refresh) throws IOException, Exception{
		// Cached workflows are kept unless refresh is true or none are loaded. The checks then run
		// in order: no connection, an inactive connection, and a required login without a user,
		// each throwing a plain Exception.
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Retrieving templates");
		if(refresh || workflows == null){
			if(networkConnection== null)
				throw new Exception("Template requested... the connection is null.");
			else if(!networkConnection.isConnected()) {	
				throw new Exception("Template requested... the connection is not in the active state.");
			}
			else if(isLoginRequired && user == null){
				throw new Exception("Login required.");
			}
			else{
				workflows = networkConnection.getWorkflows(refresh);
			}
		}
	}
	
	public void prepareFtpStore(int workflowID, String ftpBasePath){
		// Failures are only logged; the caller gets no signal.
		try{
			networkConnection.prepareFtpStore(workflowID, ftpBasePath);
		}catch(Exception e){
			Log.e("Convert+ShareMobile", "FunctionsHandler >> PrepareFtpStore Catched Exception: " , e);
		}
	}
	
	public void storeVariables(int workflowId, String filename,  boolean ftpStore,
			boolean singlePages, String ftpBaseFile, String ftpExtension) throws Exception{
		// A false result becomes an Exception carrying the SDK's last error. That exception and
		// any SDK exception are logged and rethrown.
		try{
			if(!networkConnection.storeVariables(workflowId,"", filename, ftpStore, singlePages, ftpBaseFile, ftpExtension))
				throw new Exception(networkConnection.getLastError());
		}catch(Exception e){
			Log.e("Convert+ShareMobile", "FunctionsHandler >> StoreVariables Catched Exception: " , e);
			throw e;
		}
	}
	
	public void saveVariables(WorkflowSettings workflow){
		// Failures are logged at debug level and swallowed.
		try{
		networkConnection.saveVariables(workflow);
		}catch(Exception e){
			Log.d("Convert+ShareMobile", "FunctionHandler >> SaveVariables Catched Exception: ", e);
		}
	}
	
	public void clear() 
	{
		// Drops all three connection references and connected flags without any logout or dispose
		// call, and resets the login flag, user, workflows and pick list. Other cached data stays.
		isLoginRequired = false;
		if(networkConnection != null)
		{
			networkConnection = null;
		}
		if(repositoryConnection != null)
		{
			repositoryConnection = null;
		}	
		if(verificationConnection != null)
		{
			verificationConnection = null;
		}
		loggedUser = null;
		workflows = null;
		pickList = null;
		isConnected = false;
		isRepoConnected = false;
		isVeriConnected = false;
	}
	
	public User getLoggedUser() {
		return loggedUser;
	}
	
	public void setLoggedUser(String user, String password) {
		// connect uses this user for its permission check, and login reports it as logged in when
		// the server needs no login.
		loggedUser = new User(user, password);
	}
	
	public Drawable getWorkflowsImage() {
		return workflowsImage;
	}
	
	/**
	 * @return true if the client is already connected to a valid server
	 */
	public boolean isConnected() {
		return isConnected;
	}
	
	/**
	 * @return true if the client is already connected to a valid server repository
	 */
	public boolean isRepoConnected() {
		return isRepoConnected;
	}
	
	/**
	 * @return true if the client is already connected to a valid server verification
	 */
	public boolean isVeriConnected() {
		return isVeriConnected;
	}
	
	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}


	public int getSelectedWorkflow() {
		return selectedWorkflow;
	}



	public void setSelectedWorkflow(int selectedWorkflow) {
		// Scans the loaded workflows for the id, so workflows must be loaded first, since a null
		// list throws. On a match, that workflow becomes current and its list index is saved; with
		// no match, the previous workflow stays current.
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Set selected workflow: " + selectedWorkflow);
		this.selectedWorkflow = selectedWorkflow;
		// With workflow ids [4, 7, 9], selecting 7 saves index 1 in preferences.
		for(int i = 0; i< workflows.size(); i++) {
		if(workflows.get(i).getId() == selectedWorkflow) {
			workflow = workflows.get(i);
			CoreFactory.Prefs().setIndexSelectedWF(i);
		}
		}
	}
	
	public String getConnectedServer() {
		// Needs the main connection; before connect, networkConnection is null and this throws.
		return networkConnection.getServerAddress();
	}
	
	public String getServerVersion() {
		return serverVersion;
	}
	
	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public void setWorkflow(WorkflowSettings workflow){
		this.workflow = workflow;
	}
	
	public WorkflowSettings getWorkflow(){
		return workflow;
	}
	
	
	public void searchRepository(String query) throws IOException, Exception{
		// The result replaces selRepoSearcObjects, which setSelectedRepoObject consults when its
		// searching flag is true.
		if(repositoryConnection == null) {
		throw new Exception("Search requested... the Repository connection is null.");
		}
		selRepoSearcObjects = repositoryConnection.search(query);
	}
	
	public void retrieveDocumentsVerification(boolean refresh) throws UnknownVerificationException, Exception{
		// The cached list is kept unless refresh is true or nothing has been loaded yet.
		if(refresh || verificationDocuments == null){
			if(verificationConnection== null)
				throw new Exception("Documents verification requested... the Verification connection is null.");
			else{
				verificationDocuments =	verificationConnection.getDocuments(refresh);
			}
		}
	}
	
	public List<VerificationDocument> getVerificationDocuments(){
			return verificationDocuments;
	}
	
	public void retrieveVerificationVariable(VerificationDocument document) throws IOException, Exception{
		// The workflow id is parsed from the document's string, so a non-numeric id throws
		// NumberFormatException before anything changes.
		if(verificationConnection== null) {
			throw new Exception("Verification variable requested... the Verification connection is null.");
		}
		verificationVariables = verificationConnection.getVariables(document.getName(),document.getPath(), Integer.parseInt(document.getWorkflowId()));   
		// The split lists are cleared rather than replaced, so lists handed out earlier see the
		// new contents. A side that has never had a variable stays null.
		if(verificationUserVariables != null){
			verificationUserVariables.clear();
		}
		if(verificationServerVariables != null){
			verificationServerVariables.clear();
		}
		// Each variable goes to exactly one side: variables a (user), b and c give user [a] and
		// server [b, c].
		for(VerificationVariable tempVar : verificationVariables){
			// user variables go in the user list
			if(tempVar.getUser()){
				if(verificationUserVariables == null){
					verificationUserVariables = new ArrayList<VerificationVariable>();
				}
				verificationUserVariables.add(tempVar);
			}
			// in the server list all the variables except for user variables
			else{
				if(verificationServerVariables == null){
					verificationServerVariables = new ArrayList<VerificationVariable>();
				}
				verificationServerVariables.add(tempVar);
			}
			 
		}
	}
	
	// list of variable in the user table
	public List<VerificationVariable> getVerificationUserVariables(){
		return verificationUserVariables;
	}
	
	// list of variable in the server table
	public List<VerificationVariable> getVerificationServerVariables(){
		return verificationServerVariables;
	}
	
	// list of all variable in a document
	public List<VerificationVariable> getVerificationVariables(){
		return verificationVariables;
	}
	
	public void updateServerVariable(String key, String value){
		// Sets the value on every variable with a matching key, not just the first. The user and
		// server lists change too because they share these objects; nothing reaches the server
		// until saveVariable.
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Start Update List Variable");
		if(verificationVariables != null){
			for(VerificationVariable tmpVar : verificationVariables){
				if(tmpVar.getKey().equals(key)){
					Log.d("Convert+ShareMobile", "FunctionsHandler >> Found Variable key: " + key);
					tmpVar.setValue(value);
				}
			}
		}
		else{
			Log.d("Convert+ShareMobile", "FunctionsHandler >> List Variable is empty or null");	
		}
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Update List Variable DONE!");
	}
	
	public boolean saveVariable(VerificationDocument document) throws IOException, Exception{
		// Sends every variable of the last loaded set, changed or not, as a JSON array of
		// name/value objects; key A with value x becomes {"name":"A","value":"x"}. The list comes
		// from the last retrieveVerificationVariable call, not from the document argument.
		if(verificationConnection== null) {
			throw new Exception("Save Variable... the Verification connection is null.");
		}
		JSONArray jArrayVar = new JSONArray();
		for(VerificationVariable tempVar: verificationVariables){
	        JSONObject jVariable = new JSONObject();
	        jVariable.put("name", tempVar.getKey());
	        jVariable.put("value", tempVar.getValue());
	        jArrayVar.put(jVariable);
		}
		return verificationConnection.updateVariables(document.getName(), document.getPath(), 
				Integer.parseInt(document.getWorkflowId()), jArrayVar.toString());
	}
	
	public boolean approveDocument(VerificationDocument document) throws IOException, Exception{
		// Returns the SDK's result; exceptions propagate. The approve list in this class is not
		// touched here, since setApproveDocuement fills it.
		if(verificationConnection== null) {
			throw new Exception("Approve Document... the Verification connection is null.");
		}
		return verificationConnection.approveDocument(document.getName(), document.getPath(), 
				document.getFileName(),Integer.parseInt(document.getWorkflowId()));
	}
	
	public boolean rejectDocument(VerificationDocument document) throws IOException, Exception{
		// Mirrors approveDocument against the reject call, and likewise leaves the reject list to
		// setRejectDocuement.
		if(verificationConnection== null) {
			throw new Exception("Search requested... the Verification connection is null.");
		}
		return verificationConnection.rejectDocument(document.getName(), document.getPath(), 
				document.getFileName(),Integer.parseInt(document.getWorkflowId()));
	}
	
	public List<RepositoryObject> getSelRepoSearcObjects(){
		return selRepoSearcObjects;
	}
	
	public void searchRepositoryFromId(int idParent, String filter) throws IOException, Exception{
		// Folders come first, then files, and the combined list replaces selRepoObjects; two
		// folders and three files give five entries with the folders at positions 0 and 1.
		if(repositoryConnection == null) {
		throw new Exception("Search requested... the Repository connection is null.");
		}
		List<RepositoryFolder> tempFolder;
		List<RepositoryFile> tempFiles;
		tempFolder =  repositoryConnection.getFolders(idParent, filter, true);
		tempFiles = repositoryConnection.getFiles(idParent, filter, true);
		// update temporary objects
		selRepoObjects = new ArrayList<RepositoryObject>(tempFolder);
		// The folder flag is set before the files are added, so only folder entries get marked.
		for(RepositoryObject tempObj : selRepoObjects){
			tempObj.setIsFolder(true);
		}
		selRepoObjects.addAll(tempFiles);
	}
	
	public List<RepositoryObject> getSelRepoObjects(){
			return selRepoObjects;
	}
	
	public List<RepositoryFolder> getSelRepoFolders(){
		return selRepoFolders;
	}
	
	public List<RepositoryFile> getSelRepoFiles(){
		return selRepoFiles;
	}
	
	public void setRepoObject(RepositoryObject object) {
		this.object = object;
	}
	
	public RepositoryObject getRepoObject() {
		return object;
	}
	
	public void setSelectedRepoObject(int idSelectedObject , boolean searching) {
		// The list searched depends on the state: objects when it exists and not searching, then
		// the browse list when not searching, and the search list when searching. With several
		// matches, the last one wins. With none, object keeps its previous value while the ids
		// move on; selecting 30 after 12 gives father 12, selected 30.
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Set selected Object id: " + idSelectedObject);
		fatherSelectedObject = selectedObject;
		selectedObject = idSelectedObject;
		if(objects != null && !searching)
		{
			for(int i = 0; i< objects.size(); i++) {
				if(objects.get(i).getId() == idSelectedObject) {
					object = objects.get(i);
				}
			}
		}else if (selRepoObjects != null && !searching){
			for(int i = 0; i< selRepoObjects.size(); i++) {
				if(selRepoObjects.get(i).getId() == idSelectedObject) {
					object = selRepoObjects.get(i);
				}
			}
		}else if (selRepoSearcObjects != null && searching){
			for(int i = 0; i< selRepoSearcObjects.size(); i++) {
				if(selRepoSearcObjects.get(i).getId() == idSelectedObject) {
					object = selRepoSearcObjects.get(i);
				}
			}
		}
	}
	
	/**
	 * Returns the last id passed to setSelectedRepoObject, whether it was a folder or a file.
	 */
	public int getIdSelectedFolder() {
		return selectedObject;
	}
	
	public void setFatherSelectedObject(int fatherSelectedObject) {
		this.fatherSelectedObject = fatherSelectedObject;
	}
	
	public int getFatherSelectedObject() {
		return fatherSelectedObject;
	}
	
	public void retrieveObjectImage(int idObject, int revision) {
		// Fetches a JPEG thumbnail sized by the thumbnail preferences into objectImage. When
		// isRepoConnected is false, it first logs in again with Configuration's credentials and
		// then makes the same request. On an exception, the error is recorded and the old image
		// stays.
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Retrieving object image");
		GetFileThumbnail_Response im_response;
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Image for object: " + idObject);
		try {		
			if(isRepoConnected){

			im_response = repositoryConnection.getThumbnail(idObject,
			-1, ImageFormat.Jpg,
			CoreFactory.Prefs().getThumb_width(), CoreFactory.Prefs().getThumb_height(), 1);
			// A null response clears objectImage, while a response with null data keeps the
			// previous image.
			if (im_response != null) {
				byte[] imgB = im_response.getData();
				if (imgB != null) {
				Log.d("Convert+ShareMobile", "FunctionsHandler >> Received image object, creating graphics");
				ByteArrayInputStream inputStream = new ByteArrayInputStream(imgB);
				Drawable drw = Drawable.createFromStream(inputStream,"object image id:" +  idObject);
				// set global data structure
				objectImage = drw;
				inputStream.close();
				}

				}
										
			
			else objectImage =  null;
			}else{
			// The login result is not checked and isRepoConnected stays false, so later calls take
			// this branch again.
			repositoryConnection.login(Configuration.getInstance().getUser(), Configuration.getInstance().getPassword());
			im_response = repositoryConnection.getThumbnail(idObject,
			-1, ImageFormat.Jpg,
			CoreFactory.Prefs().getThumb_width(), CoreFactory.Prefs().getThumb_height(), 1); 
			if (im_response != null) {
				byte[] imgB = im_response.getData();
				if (imgB != null) {
				Log.d("Convert+ShareMobile", "FunctionsHandler >> Received image object, creating graphics");
				ByteArrayInputStream inputStream = new ByteArrayInputStream(imgB);
				Drawable drw = Drawable.createFromStream(inputStream,"object image id:" +  idObject);
				// set global data structure
				objectImage = drw;
				inputStream.close();
				}

				}
				
				else objectImage =  null;
			}
		}catch(Exception e)	{
		setErrorServer(repositoryConnection.getLastError());
		Log.d("Error", "FunctionHandler >> RetrieveObjectImage Catched Exception: " + e.getMessage());
		Log.d("Error", Log.getStackTraceString(e));
			}
	}
	
	public void retrieveDocumentImage(VerificationDocument document) {
		// Follows the same pattern as retrieveObjectImage, but against the verification service,
		// writing documentImage.
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Retrieving Document image");
		com.peldavia.sdk.api.verification.communication.GetFileThumbnail_Response im_response;
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Image for document: " + document.getId());
		try {		
			if(isVeriConnected){

			im_response = verificationConnection.getThumbnail(document.getName(), document.getPath(), document.getFileName(),
			com.peldavia.sdk.api.verification.ImageFormat.Jpg, CoreFactory.Prefs().getThumb_width(), CoreFactory.Prefs().getThumb_height(), 1);
			if (im_response != null) {
				byte[] imgB = im_response.getData();
				if (imgB != null) {
				Log.d("Convert+ShareMobile", "FunctionsHandler >> Received image document, creating graphics");
				ByteArrayInputStream inputStream = new ByteArrayInputStream(imgB);
				Drawable drw = Drawable.createFromStream(inputStream,"object image id:" +  document.getId());
				// set global data structure
				documentImage = drw;
				inputStream.close();
				}

				}
										
			
			else documentImage =  null;
			}else{
			verificationConnection.login(Configuration.getInstance().getUser(), Configuration.getInstance().getPassword());
			im_response = verificationConnection.getThumbnail(document.getName(), document.getPath(), document.getFileName(),
			com.peldavia.sdk.api.verification.ImageFormat.Jpg, CoreFactory.Prefs().getThumb_width(), CoreFactory.Prefs().getThumb_height(), 1); 
			if (im_response != null) {
				byte[] imgB = im_response.getData();
				if (imgB != null) {
				Log.d("Convert+ShareMobile", "FunctionsHandler >> Received image document, creating graphics");
				ByteArrayInputStream inputStream = new ByteArrayInputStream(imgB);
				Drawable drw = Drawable.createFromStream(inputStream,"object image id:" +  document.getId());
				// set global data structure
				documentImage = drw;
				inputStream.close();
				}

				}
				
				else documentImage =  null;
			}
		}catch(Exception e)	{
		setErrorServer(verificationConnection.getLastError());
		Log.d("Error", "FunctionHandler >> RetrieveDocuementImage Catched Exception: " + e.getMessage());
		Log.d("Error", Log.getStackTraceString(e));
			}
	}
 
	public void retrieveDocumentImages(VerificationDocument document, int numberPages) {
		// Requests pages 1 to numberPages one at a time, sized by gethThumb_width and
		// gethThumb_height, and appends each result. A numberPages of 0 or less requests nothing.
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Retrieving Document images");
		com.peldavia.sdk.api.verification.communication.GetFileThumbnail_Response im_response;
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Image for document: " + document.getId());
		for(int i = 1; i <= numberPages; i++){
		try {		
			if(isVeriConnected){

			im_response = verificationConnection.getThumbnail(document.getName(), document.getPath(), document.getFileName(),
			com.peldavia.sdk.api.verification.ImageFormat.Jpg, CoreFactory.Prefs().gethThumb_width(), CoreFactory.Prefs().gethThumb_height(), i);
			// A null response appends null so later pages keep their positions, but a response
			// without data appends nothing.
			if (im_response != null) {
				byte[] imgB = im_response.getData();
				if (imgB != null) {
				Log.d("Convert+ShareMobile", "FunctionsHandler >> Received image document, creating graphics");
				ByteArrayInputStream inputStream = new ByteArrayInputStream(imgB);
				Drawable drw = Drawable.createFromStream(inputStream,"object image id:" +  document.getId());
				// set global data structure
				documentImages.add(drw);
				inputStream.close();
				}

				}								
			else {
				documentImages.add(null);
				}
			}else{
			// While isVeriConnected is false, each page triggers its own login before its request.
			verificationConnection.login(Configuration.getInstance().getUser(), Configuration.getInstance().getPassword());
			im_response = verificationConnection.getThumbnail(document.getName(), document.getPath(), document.getFileName(),
			com.peldavia.sdk.api.verification.ImageFormat.Jpg, CoreFactory.Prefs().gethThumb_width(), CoreFactory.Prefs().gethThumb_height(), i); 
			if (im_response != null) {
				byte[] imgB = im_response.getData();
				if (imgB != null) {
				Log.d("Convert+ShareMobile", "FunctionsHandler >> Received image document, creating graphics");
				ByteArrayInputStream inputStream = new ByteArrayInputStream(imgB);
				Drawable drw = Drawable.createFromStream(inputStream,"object image id:" +  document.getId());
				// set global data structure
				documentImages.add(drw);
				inputStream.close();
				}

				}
			else {
				documentImages.add(null);
				}
			}
		}catch(Exception e)	{
		setErrorServer(verificationConnection.getLastError());
		Log.d("Error", "FunctionHandler >> RetrieveDocuementImage Catched Exception: " + e.getMessage());
		Log.d("Error", Log.getStackTraceString(e));
		// The first exception ends the loop: if page 2 of 3 throws, only page 1 is appended and
		// page 3 is not requested.
		break;
			}
		}
	}
	
	public List<Drawable> getDocumentImages(){
		return documentImages;
	}
	
	public Drawable getDocumentImage(){
		return documentImage;
	}
	
	public Drawable getObjectImage(){
		return objectImage;
	}
	
	public void downloadFileFromRepository(int idObject, boolean start) throws UnknownRepositoryException{
		// With start true, it requests a share id for the object, records the pair in SharedFiles
		// and exposes the id through getIdShareDownloadFile. With start false, it releases every
		// recorded share.
		if(!isRepoConnected){
			throw new UnknownRepositoryException("");
		}
		try {
			if(start){
				inDownload = true;
				Log.d("Convert+ShareMobile", "FunctionsHandler >> Start Download url: " + idObject);
				idShareDownloadFile = repositoryConnection.getDownloadUrl(idObject);
				// inDownload is reset before throwing, so a later stop request is not turned away.
				if(idShareDownloadFile == null){
					inDownload = false;
				throw new UnknownRepositoryException(repositoryConnection.getLastError());
				}
				inDownload = false;
				SharedFiles.add(new DownloadFile(idObject, idShareDownloadFile));
			}
			else if (!start && !inDownload)
			{ 
				// Stopping releases every recorded share, each one with its own object id, and
				// then forgets them all even when a release fails. While inDownload is set, a stop
				// request only logs.
				if(SharedFiles != null){
					for(int i = 0; i<SharedFiles.size(); i++){
					if(repositoryConnection.cleanDownloadUrl(SharedFiles.get(i).getIdObject(), SharedFiles.get(i).getIdShare())){
						Log.d("Convert+ShareMobile", "FunctionsHandler >> Stop Start Download url sucessfull id:" + idObject + " shares:" + SharedFiles.get(i).getIdShare());
					}
					else Log.d("Convert+ShareMobile", "FunctionsHandler >> Stop Start Download url not successfull");
				}
				Log.d("Convert+ShareMobile", "FunctionsHandler >> Start Download Clear successfull");
				SharedFiles.clear();
				} 
			}
			else{
				Log.d("Convert+ShareMobile", "FunctionsHandler >> Stop Download Combination Error");
			}
		}
		catch(UnknownRepositoryException ue)
		{
			// Only the message is carried over; errorServer is not set on this path.
			throw new UnknownRepositoryException(ue.getMessage());
		}
		catch (Exception e)
		{
		// Any other exception is recorded and logged, and the caller sees a normal return.
		setErrorServer(repositoryConnection.getLastError());
		Log.d("Error", "FunctionHandler >> downloadFileFromRepositoryCatched Exception: " + e.getMessage());
		Log.d("Error", Log.getStackTraceString(e));
		}
	}
	
	public boolean deleteFileFromRepository(int idObject) throws UnknownRepositoryException{
		// Returns the SDK's result, or false when the call throws, with the last error in
		// errorServer.
		if(!isRepoConnected){
			throw new UnknownRepositoryException("");
		}
		boolean deleteFile = false;
		try {
				Log.d("Convert+ShareMobile", "FunctionsHandler >> Start delete file from repository: " + idObject);
				deleteFile = repositoryConnection.deleteFile(idObject);
			}
		catch (Exception e)
		{
		setErrorServer(repositoryConnection.getLastError());
		Log.d("Error", "FunctionHandler >> deleteFileFromRepositoryCatched Exception: " + e.getMessage());
		Log.d("Error", Log.getStackTraceString(e));
		}
	return deleteFile;
}
	
	public void tempDownloadFileFromPrint(int idObject, String fullPath, boolean start) throws UnknownRepositoryException{
		// Only start true does anything: it asks the repository for a PDF print of the object
		// written to fullPath and keeps the returned value in tempDownload. The text read back by
		// getStringFromFile is discarded.
		if(!isRepoConnected){
		throw new UnknownRepositoryException("");
		}	
		if(start){
		try {
		Log.d("Convert+ShareMobile", "FunctionsHandler >> Start DownloadFileFromPrint: " + idObject);
		tempDownload = repositoryConnection.getPrintDocument(idObject, -1, fullPath, ImageFormat.Pdf);
		// A refused download is passed on with the server's reason. Reading the whole file then
		// ends an unreadable one in the catch below.
		if(tempDownload == null){
			throw new UnknownRepositoryException(repositoryConnection.getLastError());
		}
		getStringFromFile(fullPath);
			}
			catch(UnknownRepositoryException ue)
			{
			// Rethrown as the same object, so the server's message reaches the caller as is.
			throw ue;
			}
			catch(Exception e)
			{
			setErrorServer(repositoryConnection.getLastError());
			Log.d("Error", "FunctionHandler >> downloadFileFromRepositoryCatched Exception: " + e.getMessage());
			Log.d("Error", Log.getStackTraceString(e));
			}
		}
	}
	
	public static String getStringFromFile (String filePath) throws Exception {
	    // A missing file throws FileNotFoundException from the stream constructor, before the try;
	    // once it opens, the finally closes the stream even when reading fails.
	    File fl = new File(filePath);
	    FileInputStream fin = new FileInputStream(fl);
	    try {
	    return convertStreamToString(fin);
	    } finally {
	    //Make sure you close all streams.
	    fin.close();
	    }
	}

	public static String convertStreamToString(InputStream is) throws Exception { 
	    // Uses the platform default charset and appends "\n" after every line. Line endings become
	    // "\n" and a final newline is always present: "a\r\nb" yields "a\nb\n", and an empty
	    // stream yields "".
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	      sb.append(line).append("\n");
	    }
	    // Closing the reader also closes the stream it wraps.
	    reader.close();
	    return sb.toString();
	}
	
	public String getTempDownload(){
		return tempDownload;
	}
	
	public String getIdShareDownloadFile(){
		return idShareDownloadFile;
	}
	
	public void setInDownload(boolean state){
		// Setting this to true makes a later stop request in downloadFileFromRepository only log,
		// leaving the shares in place.
		inDownload = state;
	}
	
	public boolean getInDownload(){
		return inDownload;
	}
	
	
	public void uploadFileRepository(int idObject, String fullPath, String name, int parent) throws UploadRepositoryException, UnknownRepositoryException{
		if(!isRepoConnected){
			throw new UnknownRepositoryException("");
		}
		try { 
			// Uploads the local file at fullPath under name into the parent folder, keeping the
			// SDK's returned string for getUploadFile.
			uploadFile = repositoryConnection.upload(fullPath, name, parent);
			// The SDK reports a failed upload as null or as the string "null"; without a last error
			// it is an UnknownRepositoryException. Exceptions other than the two rethrown below are
			// only logged, so the method then returns normally.
			if(uploadFile == null || uploadFile.compareTo("null")==0){
					if (repositoryConnection.getLastError() == null || repositoryConnection.getLastError().compareTo("null")==0) {
							throw  new UnknownRepositoryException("");
					}
					throw new UploadRepositoryException(repositoryConnection.getLastError());
			}
		}
		catch(UploadRepositoryException upr)
		{
			throw new UploadRepositoryException(upr.getMessage());
		}
		catch(UnknownRepositoryException e)
		{
			// The message is dropped and a new exception with an empty message is thrown.
			throw new UnknownRepositoryException("");		
		}
		catch (Exception e)
		{
		Log.d("Error", "FunctionHandler >> uploadFileFromRepositoryCatched Exception: " + e.getMessage());
		Log.d("Error", Log.getStackTraceString(e));
		}
	}
	
	public String getUploadFile(){
		return uploadFile;
	}
	
	public void setApproveDocuement(VerificationDocument approveDocuement){
		// Appends rather than replaces, and the same document can be added more than once.
		this.approveDocuement.add(approveDocuement);
	}
	
	public void setRejectDocuement(VerificationDocument rejectDocuement){
		// Appends to the reject list in the same way, also keeping duplicates.
		this.rejectDocuement.add(rejectDocuement);
	} 
	
	public List<VerificationDocument> getApproveDocuements(){
		return approveDocuement;
	}
	
	public List<VerificationDocument> getRejectDocuements(){
		return rejectDocuement;
	}	
	
	public VerificationDocument getSelVeriDocument(){
		return selVeriDocument;
	}
	
	public void setSelVeriDocument(VerificationDocument document){
		this.selVeriDocument = document;
	}
}
