/*
 * Uploads one or more local files to the workflow server over plain FTP or FTPS off the UI thread,
 * then registers the upload and, if the preference asks for it, deletes the local copies.
 * doInBackground picks a client from the SSL preference and logs in. It then creates a timestamped
 * folder through prepareFtpStore, streams each file with storeFile and finishes with
 * storeVariables. Byte counts flow from streamListener through publishProgress into
 * onProgressUpdate, which turns them into messages for delegate. The upload loop writes
 * mCurrentItem and mFileLenght and the listener reads them, so both always describe the file
 * currently being sent.
 */
package com.peldavia.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.peldavia.R;
import com.peldavia.core.CoreFactory;
import com.peldavia.sdk.api.clients.communication.WorkflowSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamAdapter;

public class SendToServerTask extends AsyncTask<Void, Integer, Boolean> {
	
	/**
	 * Must be assigned before execute(), since onPreExecute, onProgressUpdate and onPostExecute
	 * all call it without a null check.
	 */
	public AsyncResponseLoading delegate = null;
	/**
	 * 1-based index of the file being sent, shown as the first number of the "n/total" progress
	 * text; it stays 0 in the single-file branches.
	 */
	private int mCurrentItem = 0;
	private Context mContext;
	/**
	 * Count of files the multi-file branch uploads; the loop reads mFilenames.get(i) for every i
	 * below it, so it must not exceed the list size.
	 */
	private int mImageCount;
	private ArrayList<String> mFilenames;
	private String mError;
	/**
	 * Last percentage computed by the listener, also passed as the first value of every phase
	 * publishProgress call.
	 */
	private int mPercent = 0;
	/**
	 * Size in bytes of the file being sent, used as the divisor for the percentage.
	 */
	private long mFileLenght;
	
	public SendToServerTask(Context context, int imagecount, ArrayList<String> filenames) {
    	mContext = context;
    	mImageCount = imagecount;
    	mFilenames = filenames;
    	// The list must hold at least one path, or get(0) throws here; this length is the one the
    	// single-file branches use, since they never update it.
    	File file = new File(filenames.get(0));
    	mFileLenght = file.length();
    }
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        delegate.processUpdate(0,100,"Prepare storing...", null);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
    	
		// Never changes; every failure path returns false directly instead.
		Boolean result = true;

        FTPClient mFTPclient = null;
        FTPSClient mFTPSclient = null;
        WorkflowSettings selectedworkflow = CoreFactory.Funcs().getWorkflow();
        InputStream inputStream = null;
        
        Log.d("Convert+ShareMobile", "SendToServerTask >> Path to file: " + mFilenames.get(0));
        String filename = mFilenames.get(0);
		
        try {
			// Only one of the two clients is created and the other stays null; the finally block
			// chooses which to disconnect by reading the same preference again.
			if(!CoreFactory.Prefs().getSsl()) {
				mFTPclient = new FTPClient(); 
			} else {
				mFTPSclient = new FTPSClient();
				mFTPSclient.setUseClientMode(true);
			}
			
	        	if(!CoreFactory.Prefs().getSsl()) {
		            Log.d("Convert+ShareMobile", "SendToServerTask >> Store Document Connecting to FTP: " + CoreFactory.Funcs().getConnectedServer() + ":" + (CoreFactory.Prefs().getPort()-2));
		            // The control connection goes to the configured port minus two, so a
		            // preference of 2023 connects to 2021.
		            mFTPclient.connect(CoreFactory.Funcs().getConnectedServer(), (CoreFactory.Prefs().getPort()-2));
		            Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService FTP connect done: " + mFTPclient.getReplyString());
		            boolean status = mFTPclient.login("user", "pass");
		            Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService FTP connection: " + status);
	            publishProgress(mPercent,1,0,0);
		            // A rejected login returns false without setting mError, and the finally block
		            // still disconnects.
		            if(status) {
			            // Passive mode lets the client open the data connection to the server, and
			            // binary mode keeps file bytes unchanged during transfer.
			            mFTPclient.enterLocalPassiveMode();
			            // set the file type to be read as a binary file
			            mFTPclient.setFileType(FTP.BINARY_FILE_TYPE);
			            
	            } else {
	            	return false;
	            }
	        	} else {
	        		Log.d("Convert+ShareMobile", "SendToServerTask >> Store Document Connecting to FTPS: " + CoreFactory.Funcs().getConnectedServer() + ":" + (CoreFactory.Prefs().getPort()-2));
		            mFTPSclient.connect(CoreFactory.Funcs().getConnectedServer(), (CoreFactory.Prefs().getPort()-2));
		            Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService FTPS connect done: " + mFTPSclient.getReplyString());
		            boolean status = mFTPSclient.login("user", "pass");
		            Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService FTPS connection: " + status);
	            publishProgress(mPercent,1,0,0);
		            if(status) {
			            // protect the data connection too, not only the commands
			            mFTPSclient.execPBSZ(0);
			            mFTPSclient.execPROT("P");
			            mFTPSclient.enterLocalPassiveMode();
			            // set the file type to be read as a binary file
			            mFTPSclient.setFileType(FTP.BINARY_FILE_TYPE);
			            
	            } else {
	            	return false;
	            }
	        	}
	            Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService Current workflow: " + selectedworkflow.getName() + " ["+selectedworkflow.getId()+"]");
	            CoreFactory.Funcs().saveVariables(selectedworkflow);
	            
	            Date datefolder = new Date();
	        	// The pattern gives day, month, two-digit year, hours, minutes, seconds and
	        	// milliseconds, so separate uploads get separate folders unless they start in the
	        	// same millisecond.
	        	SimpleDateFormat sdfF = new SimpleDateFormat("dd-MM-yy-HH.mm.ss SSS");
	            String folder_unique = sdfF.format(datefolder);
	            
				// Store binary data
	            Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService prepareFtpStore ");
	            CoreFactory.Funcs().prepareFtpStore(selectedworkflow.getId(), folder_unique);
	            Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService prepareFtpStore Done ");
	        	// For workflow id 7 this gives "Workflow-7/<stamp>/", where files are named
	        	// "<stamp>_1", "<stamp>_2" and so on, or just "<stamp>" for a single file of
	        	// another type.
	        	String destinationPath = "Workflow-" + selectedworkflow.getId() + "/" + folder_unique + "/";
	            
	         // upload the files
	        	if(!CoreFactory.Prefs().getSsl()) {
					// The loop runs when there is more than one path or the one path has
					// repository type 0, 1 or 2; only a single file of any other type takes the
					// else branch.
					if(mFilenames.size()!=1 || (CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) == 0 
							|| CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) == 1
							|| CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) == 2)) {
	            		Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService for image file");
	                	for(int i=0; i<mImageCount; i++){
	    	            	Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService Creating file: " + folder_unique + " from: " + mFilenames.get(i));
	            			File inputfile = new File(mFilenames.get(i));
	            			mCurrentItem = i+1;
	            			mFileLenght = inputfile.length();
	            			inputStream = new FileInputStream(inputfile);
	            			publishProgress(mPercent,2,i+1,mImageCount);
	            			// Set before each storeFile so bytesTransferred measures against this
	            			// file's mFileLenght and mCurrentItem.
	            			mFTPclient.setCopyStreamListener(streamListener);
	        				boolean done = mFTPclient.storeFile(destinationPath + folder_unique + "_" + (i+1), inputStream);
	        			    Log.d("detailed", "SendToServerTask >> StoreDocumentService File: " + mFilenames.get(i) + " upload status: "+done);
	        			    // Closed and nulled right after each transfer, so the finally block
	        			    // only closes a stream that an exception left open.
	        			    inputStream.close();
	        			    inputStream = null;
	        			    
	        			    // The first failed store ends the task with false; files already sent
	        			    // stay on the server.
	        			    if(!done){
	        			    	return false;
	        			    }
	                        
	                	}
	            	} else {
	            		Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService not for image file");
	            		Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService Creating file: " + folder_unique + " from: " + mFilenames.get(0));
	            		File inputfile = new File(mFilenames.get(0));
	            		inputStream = new FileInputStream(inputfile);
	    				// onProgressUpdate ignores phase 2, and the listener later reports this
	    				// file as "0/<mImageCount>" because mCurrentItem is still 0.
	    				publishProgress(mPercent,2,0,0);
	    				mFTPclient.setCopyStreamListener(streamListener);
	                    boolean done = mFTPclient.storeFile(destinationPath + folder_unique, inputStream);
	                    Log.d("detailed", "SendToServerTask >> StoreDocumentService File: " + mFilenames.get(0) + " upload status: "+done);
	                    inputStream.close();
	                    inputStream = null;
	                    
	                    if(!done){
	    			    	return false;
	    			    }
	            	}
	        	} else {
	        		// Same branch test and file naming as the plain FTP path, using the FTPS
	        		// client after PBSZ and PROT.
	        		if(mFilenames.size()!=1 || (CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) == 0 
							|| CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) == 1
							|| CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) == 2)) {
	            		Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService SSL for image file");
	                	for(int i=0; i<mImageCount; i++){
	    	            	Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService Creating file: " + folder_unique + " from: " + mFilenames.get(i));
	            			File inputfile = new File(mFilenames.get(i));
	            			mCurrentItem = i+1;
	            			mFileLenght = inputfile.length();
	            			inputStream = new FileInputStream(inputfile);
	            			publishProgress(mPercent,2,i+1,mImageCount);
	            			mFTPSclient.setCopyStreamListener(streamListener);
	        				boolean done = mFTPSclient.storeFile(destinationPath + folder_unique + "_" + (i+1), inputStream);
	        			    Log.d("detailed", "SendToServerTask >> StoreDocumentService File: " + mFilenames.get(i) + " upload status: "+done);
	        			    inputStream.close();
	        			    inputStream = null;
	        			    
	        			    if(!done){
	        			    	return false;
	        			    }
	                        
	                	}
	            	} else {
	            		Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService SSL not for image file");
	            		Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService Creating file: " + folder_unique + " from: " + mFilenames.get(0));
	            		File inputfile = new File(mFilenames.get(0));
	            		inputStream = new FileInputStream(inputfile);
	    				publishProgress(mPercent,2,0,0);
	    				mFTPSclient.setCopyStreamListener(streamListener);
	                    boolean done = mFTPSclient.storeFile(destinationPath + folder_unique, inputStream);
	                    Log.d("detailed", "SendToServerTask >> StoreDocumentService File: " + mFilenames.get(0) + " upload status: "+done);
	                    inputStream.close();
	                    inputStream = null;
	                    
	                    if(!done){
	    			    	return false;
	    			    }
	            	}
	        	}
            
	        	Date date = new Date();
	        	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy-HH.mm.ss SSS");
	            // A second timestamp taken after the uploads, so it can differ from the folder
	            // stamp passed alongside it.
	            String filename_unique = sdf.format(date);
	            publishProgress(mPercent,3,0,0);
	            Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService storeVariables");
	            // This test is the exact negation of the upload branch test, so the fourth
	            // argument is false only for a single file outside types 0, 1 and 2.
	            if(mFilenames.size()==1 && (CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) != 0 
						&& CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) != 1
						&& CoreFactory.Prefs().getRepoFileTypeFromNameFile(mFilenames.get(0)) != 2)) {
            		Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService single page: false");
		            CoreFactory.Funcs().storeVariables(selectedworkflow.getId(), filename_unique, true, false, folder_unique, null);
            	} else {
            		Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService single page: true");
		            CoreFactory.Funcs().storeVariables(selectedworkflow.getId(), filename_unique, true, true, folder_unique, null);
            	}
	            Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService Done!");
	        	// delete the processed files
	        	
				if(CoreFactory.Prefs().getDeleteFileProcess() == 1) {
					publishProgress(mPercent,3,0,0);
					for(int i = 0; i<mFilenames.size(); i++) {
						File fileprocess = new File(mFilenames.get(i));
				        if (fileprocess.exists()) {
				        	fileprocess.delete();
				        }
					}
					Log.d("Convert+ShareMobile", "SendToServerTask >> File / Files process deleted!");
				}
				
	        } catch (Exception e) {
	        	Log.d("Error", "SendToServerTask >> StoreDocumentService Catched Exception: " + e.getMessage());
	    		Log.getStackTraceString(e);
	            mError = e.getLocalizedMessage();
	            return false;
	        } finally {
	        	// Disconnect errors are swallowed so they cannot replace the result already
	        	// returned from the try or catch.
	        	if(!CoreFactory.Prefs().getSsl()) {
		            if(mFTPclient != null) {
			            // disconnect
			            try {
			            	Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService Disconnecting FTP");
			            	mFTPclient.disconnect();
			            } catch (Exception e) {
			            	e.getMessage();
			            }
		            }
	        	} else {
	        		if(mFTPSclient != null) {
			            // disconnect
			            try {
			            	Log.d("Convert+ShareMobile", "SendToServerTask >> StoreDocumentService Disconnecting FTPS");
			            	mFTPSclient.disconnect();
			            } catch (Exception e) {
			            	e.getMessage();
			            }
		            }
	        	}
	            // Reached with a non-null stream only when an exception was thrown between opening
	            // the file and closing it.
	            if(inputStream != null){
	            	try{
	            		inputStream.close();
	            	} catch(Exception e){
	            		e.getMessage();
	            	}
	            }
	        }
		return result;
    }
    
    /**
     * The client calls this during storeFile on the background thread, so it only publishes values
     * and leaves all UI work to onProgressUpdate.
     */
    CopyStreamAdapter streamListener = new CopyStreamAdapter() {

        @Override
        public void bytesTransferred(long totalBytesTransferred,
                int bytesTransferred, long streamSize) {
        	
        	// Sending 512 of 2048 bytes gives 51200 / 2048 = 25; the multiplication is done in
        	// long, so large files do not overflow before the division.
        	mPercent = (int)((totalBytesTransferred * 100)/mFileLenght);
        	Log.d("Convert+ShareMobile", "SendToServerTask >> Progress percentage:"+mPercent);
			publishProgress(mPercent, 0, mCurrentItem, mImageCount);
        }

	};
	
	@Override
    protected void onProgressUpdate(Integer... progress) {
       super.onProgressUpdate(progress);
       // The values are percent, phase, current item and item count; phase 0 is byte progress, 3
       // is the completion step, and phases 1 and 2 produce no update.
       if(progress[1]==0) {
    	   Log.d("Convert+ShareMobile", "SendToServerTask >> Progress Update percentage:"+progress[0]);
    	   delegate.processUpdate(progress[0], 100, mContext.getResources().getString(R.string.storing)+progress[2]+"/"+progress[3], null);
        } else if(progress[1]==3){
     	   // Shows a full bar with the completing text, sent before storeVariables and again
     	   // before local deletion.
     	   delegate.processUpdate(100, 100, mContext.getResources().getString(R.string.completing), null);
     	}
       
    }
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// The two calls differ only in the last argument: null after success, a message after
		// failure.
		if (!result) {
			// a refusal without exception leaves mError null, which would read as success
			delegate.processUpdate((int)mFileLenght, 100, null, mError != null ? mError : mContext.getResources().getString(R.string.error));
        } else {
        	delegate.processUpdate((int)mFileLenght, 100, null, null);
        	
        }
	}
}
