/*
 * Shows the saved NAS server entries and the ones found by a local network scan in one list, and
 * lets the user edit, delete or log in to them. On create, ServerListDataSet rebuilds mServerList
 * from the database off the main thread. setListView then binds the list and, unless the caller
 * asked otherwise, startNASDetector starts a scan. NASDetectorTask hands the scan result to
 * onNASDetectorResult, which starts NASDetectorDataSet to merge it into the database and the list.
 * mServerList is one list instance shared by the adapter, the background rebuilds and the click
 * handlers, which take the activity lock when they walk or refill it; mListViewMode decides
 * whether a row tap edits, toggles a delete check or logs in.
 */
package com.torvato.ui.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.nas.filemanager.nasdetector.NasDetector;
import com.lge.nas.filemanager.nasdetector.PACKET_NAS_ADVERTISEMENT;
import com.lge.nas.filemanager.nasdetector.ServerList;
import com.torvato.lib.R;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.CoreActivity;
import com.torvato.lib.core.net.NetworkCheck;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.core.widget.MDInfoPopupWindow;
import com.torvato.lib.core.widget.WaitDialog;
import com.torvato.lib.xml.ParserCommonResult;
import com.torvato.lib.xml.XMLProtocol;
import com.torvato.ui.MyDataApplication;
import com.torvato.ui.adapter.ServerListAdapter;
import com.torvato.ui.dao.ServerInfoDAO;
import com.torvato.ui.vo.ServerInfoData;

import java.util.ArrayList;
import java.util.Iterator;

public class SettingServerList extends CoreActivity implements android.widget.AdapterView.OnItemClickListener, OnNASDetectorListener
{
	/**
	 * Values for DeleteDialog's deleteMode: MODE_DELETE_ALL wipes every user-saved entry, while
	 * MODE_DELETE removes only the ids gathered in arrServerInfo.
	 */
	public static final int MODE_DELETE_ALL = 0;
	public static final int MODE_DELETE = 1;
	
	
	/**
	 * Values read from the SERVER_LIST_MODE extra into mListViewMode; they decide what onItemClick
	 * and onBackPressed do with a tap or a back press.
	 */
	public static final int LIST_MODE_NORMAL = 0;
	public static final int LIST_MODE_DELETE = 1;
	public static final int LIST_MODE_LOGIN = 2;
	
	public static final int SERVER_FROM_SETTING = 100;
	
	/**
	 * Intent extra keys read by getIntentData; a missing mode extra means LIST_MODE_NORMAL and a
	 * missing origin extra means 0.
	 */
	public static final String SERVER_LIST_MODE = "Account.ServerListMode";
	public static final String SERVER_LIST_FROM ="Account.ServerListFrom";
	
	private TextView mTitleView;
	private ListView mServerlistView;
	
	
	private ImageButton mBtnAddServer;
	
	
	private ImageButton mBtnDeleteMenu;
	private ImageButton mBtnAllDelete;
	private ImageButton mBtnAllCheck;
	private ImageButton mBtnAllCancel;
	
	
	private ImageButton mBtnDelete;
	
	private ImageButton mBtnTopBack;
	private ProgressBar mProgressBar;
	
	
	
	private ServerListAdapter mServerlistAdapter;
	
	/**
	 * Set from the intent, switched to LIST_MODE_DELETE by the delete menu, and set to
	 * LIST_MODE_LOGIN when delete mode ends by back press or by a completed delete, whatever the
	 * starting mode was.
	 */
	private int mListViewMode = LIST_MODE_NORMAL;
	/**
	 * Any nonzero value makes the account editor opened for a login receive an extra Account.from
	 * of 10.
	 */
	private int mSettingFrom = 0;
	/**
	 * When true, no automatic network scan starts after the first list load; the refresh button
	 * can still start one.
	 */
	private boolean isLoginFromAccount=false;
	
	/**
	 * Request codes for SettingAccount: 20 for add and edit, after which the list is reloaded; 30
	 * for the login editor, whose RESULT_OK finishes this screen with RESULT_OK as well.
	 */
	private final int RESULT_SERVER_REQUEST_CODE = 20;
	private final int RESULT_SERVER_LOGIN_REQUEST = 30;
	
	private ServerInfoDAO mDbHandler = new ServerInfoDAO();
	
	/**
	 * Never reassigned, only cleared and refilled, so the adapter built in setListView keeps
	 * seeing the current rows after notifyDataSetChanged. Row 0 is the saved-servers title after
	 * getServerData, which is why the checkbox handler skips position 0.
	 */
	private ArrayList<ServerInfoData> mServerList = new ArrayList<ServerInfoData>();
	
	/**
	 * One scan task and one merge task are tracked; each is cancelled and the field cleared in
	 * onPause, onDestroy and finish.
	 */
	private NASDetectorTask mNASDetectorTask =null;
	private NASDetectorDataSet mNasDetectorDataSet =null;
	
	private MDInfoPopupWindow mServerListPopup = null;
	private MyDataApplication application = null;
	private ServerListDataSet mServerListDataSet = null;
	/**
	 * Progress dialog for the login in flight; logIn replaces any old one, and LoginIndAsyncTask
	 * dismisses it when it completes or is cancelled.
	 */
	WaitDialog mLoginDialog = null;	
	LoginIndAsyncTask mLoginIndAsyncTask = null;
	

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.server_list);
        
        Logger.i("SettingServerList::onCreate] ");
        
        application = (MyDataApplication)getApplication();
        
        // The extras are read first so mListViewMode and isLoginFromAccount are set before the
        // first load completes; setUI keeps the list hidden behind the progress bar until
        // setListView runs.
        getIntentData();
        setUI();
        setEvent();
        
        
        // The database read runs in the background and its completion creates the adapter, so
        // mServerlistAdapter stays null until then.
        mServerListDataSet = new ServerListDataSet();
        mServerListDataSet.execute();
    } 
    
   
    @Override
    protected void onStart() {
    	Logger.i("SettingServerList::onStart] ");

    	super.onStart();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
	protected void onPause() {
		
		super.onPause();
		
		// Pausing stops the scan and the merge but leaves the first list load running. Nothing
		// restarts the scan on resume; only the refresh button does. Cancelling makes each task's
		// onCancelled post a reset of the loading indicator.
		if(mNASDetectorTask != null)
		{
			mNASDetectorTask.cancel(true);
			mNASDetectorTask = null;
		}
		
		if(mNasDetectorDataSet != null)
		{
			mNasDetectorDataSet.cancel(true);
			mNasDetectorDataSet = null;
		}
		
	}
    
    
    @Override
    protected void onDestroy() {
    	Logger.i("SettingServerList::onDestroy] ");
    	
    	super.onDestroy();
    	
    	
    	// Each task is cancelled and its field cleared; their posted callbacks still check
    	// isFinishing before touching the adapter.
    	if(mNASDetectorTask != null)
		{
			mNASDetectorTask.cancel(true);
			mNASDetectorTask = null;
		}
		
		if(mNasDetectorDataSet != null)
		{
			mNasDetectorDataSet.cancel(true);
			mNasDetectorDataSet = null;
		}
		
		if(mServerListDataSet != null)
		{
			mServerListDataSet.cancel(true);
			mServerListDataSet = null;
		}
	}
    
    @Override
	public void finish() 
	{
    	Logger.i("SettingServerList::finish] ");
    	
		// finish is also reached from posted runnables after a login, so the login dialog is
		// dismissed and all tasks are cancelled here rather than left for onDestroy.
		if(mLoginDialog != null)
		{
			mLoginDialog.dismiss();
			mLoginDialog = null;
		}
		
	
		
		if(mNASDetectorTask != null)
		{
			mNASDetectorTask.cancel(true);
			mNASDetectorTask = null;
		}
		
		if(mNasDetectorDataSet != null)
		{
			mNasDetectorDataSet.cancel(true);
			mNasDetectorDataSet = null;
		}
		
		if(mServerListDataSet != null)
		{
			mServerListDataSet.cancel(true);
			mServerListDataSet = null;
		}
		
		super.finish();
	}
    
    private void startNASDetector()
    {
    	
    	// Cancelling the old scan makes its onCancelled run instead of its result callback, so the
    	// old scan's result is not merged.
    	if(mNASDetectorTask != null)
		{
			mNASDetectorTask.cancel(true);
		}
		
    	mNASDetectorTask = new NASDetectorTask();
    	mNASDetectorTask.setOnNASDetectorListener(this);
    	mNASDetectorTask.execute(this);
    	
    	// Set right after starting, so the adapter shows the auto-detect section as busy and
    	// mRefreshClickEvent ignores taps until a task's onCancelled or NASDetectorDataSet's
    	// completion clears the flag.
    	mServerlistAdapter.isAutoDetectorLoading = true;
    	mServerlistAdapter.notifyDataSetChanged();
    }
    
    
    
    /**
     * Opens this screen in the given list mode. The second argument is used as the request code.
     * SERVER_LIST_FROM is not set, so mSettingFrom reads 0.
     */
    public static void startAccountForResult(Activity activity , int resultCode, int mode) {
   	 Intent intent = new Intent(activity, SettingServerList.class);
   	 intent.putExtra(SERVER_LIST_MODE, mode);
   	 activity.startActivityForResult(intent, resultCode); 
   }
    
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);

    	// Results other than RESULT_OK, such as backing out of the editor, leave the list as it
    	// is.
    	if (resultCode == Activity.RESULT_OK) {
    		switch (requestCode) {

    		case RESULT_SERVER_REQUEST_CODE:
    		{
    			// The editor may have added, changed or removed a row, so the list is rebuilt on
    			// the main thread and a fresh adapter is bound.
    			getServerData();
                setListView();
	    		break;
    		}
    		case RESULT_SERVER_LOGIN_REQUEST:
    		{
    			// A successful login made in the editor is passed on to this screen's caller.
    			setResult(RESULT_OK);
            	finish();
    			break;
    		}	
    		default: break;

    		}
    	}
    }
    
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
    	ServerInfoData serverInfoData = null;
    	
    	Logger.i("Position = " + position);
    	
    	// The bound check guards against a tap that arrives after a rebuild has shortened the
    	// list.
    	if(mServerList != null && mServerList.size() > position)
		{
	    	switch(mListViewMode)
	    	{
	    		case LIST_MODE_NORMAL:
	    		{
	    			// Normal mode opens the editor in mode 1 with the tapped row, the same as the
	    			// row's modify button.
	    			Intent intent = new Intent(this, SettingAccount.class);
		    		
		        	intent.putExtra("Account.Mode", 1);
		        	intent.putExtra("Account.data", mServerList.get(position));
		        	startActivityForResult(intent, RESULT_SERVER_REQUEST_CODE);
	    			break;
	    		}
	    		
	    		case LIST_MODE_DELETE:
	    		{
	    			// Delete mode flips the row's isChecked flag and mirrors it on the row's
	    			// checkbox directly, without notifying the adapter.
	    			ArrayList<ServerInfoData> tempList = mServerList;
	    			if(tempList != null && tempList.size() > 0)
	    			{
						serverInfoData = tempList.get(position);
						
						serverInfoData.isChecked = (serverInfoData.isChecked)?false:true;
						
						
							CheckBox mCheckBox = (CheckBox)view.findViewById(R.id.check_item);
							mCheckBox.setChecked(serverInfoData.isChecked);
						
		    			
	    			}
	    			
	    			break;
	    		}
	    		
	    		case LIST_MODE_LOGIN:
	    		{
	    			serverInfoData = mServerList.get(position);
	    			
	    			// The row already marked as the current login needs no new login, so the
	    			// screen returns RESULT_OK at once.
	    			if(serverInfoData.isLoginData)
	    			{
	    				
		    			setResult(RESULT_OK);
		            	finish();
	    			}
	    			else
	    			{
		    			// Only rows with every credential stored and both save flags set log in
		    			// directly. Any other row opens the editor in mode 2 under the login
		    			// request code so the user can fill in the missing values.
		    			if(checkMode(serverInfoData))
		    			{
		    				boolean isWifi = NetworkCheck.wifiAvail(this);
		    				boolean isMobile = NetworkCheck.mobileAvail(this);
		    				
		    				// Either Wi-Fi or mobile data is enough to try; with neither, a toast
		    				// is shown and nothing else happens.
		    				if(isWifi || isMobile)
		    				{
		    					logIn(true, serverInfoData);
		    				}
		    				else
		    				{
		    					application.ToastShow(this, R.string.cancel_3g_connet, Toast.LENGTH_SHORT);
		    				}
		    			}
		    			else
		    			{
		    				Intent intent = new Intent(this, SettingAccount.class);
				    		
				        	intent.putExtra("Account.Mode", 2);
				        	intent.putExtra("Account.data", mServerList.get(position));
				        	if(mSettingFrom != 0) {
				        		intent.putExtra("Account.from", 10);
				        	}
				        	startActivityForResult(intent, RESULT_SERVER_LOGIN_REQUEST);
		    			}
	    			}
	    			
	    			break;
	    		}
	        }
		}
    }
    
    
    @Override
	public void onBackPressed() {
    	
    	// Back closes the screen in normal and login mode. In delete mode it restores the add and
    	// delete buttons, hides the checkboxes and switches to LIST_MODE_LOGIN instead of closing.
    	switch(mListViewMode)
    	{
    		case LIST_MODE_NORMAL:
    		{
    			finish();
    			break;
    		}
    		
    		case LIST_MODE_DELETE:
    		{
    			mBtnAllDelete.setVisibility(View.GONE);
    			mBtnAllCheck.setVisibility(View.GONE);
    			mBtnAllCancel.setVisibility(View.GONE);
    			mBtnDelete.setVisibility(View.GONE);
    			
    			
    			mBtnAddServer.setVisibility(View.VISIBLE);
    			mBtnDeleteMenu.setVisibility(View.VISIBLE);
    			
    			
	    		mServerlistAdapter.isCheckBoxVisible = false;
	    		mServerlistAdapter.notifyDataSetChanged();
	    		
	    		mListViewMode = LIST_MODE_LOGIN;
    	
    			break;
    		}
    		
    		case LIST_MODE_LOGIN:
    		{
    			finish();
    			break;
    		}
    		
    		default:
    		{
    			super.onBackPressed();
    			break;
    		}
    		
    	}
    }
    
   /**
    * The synchronized modifier locks the activity instance, which every other rebuild and walk of
    * mServerList locks too. This is called from the ServerListDataSet worker as well as from the
    * main thread after results, logout and deletes.
    */
   public synchronized boolean getServerData()
   {
	   // Returning false before the clear leaves the list untouched when the screen is closing.
	   if(isFinishing()) return false;
	   
	   // For stored rows read in the order A (saved), C (saved), B (auto-detected), the result is
	   // [saved title, A, C, auto title, B]. Rows keep the order selectAll returns, and the auto
	   // title goes in just before the first auto-detected row. With no auto rows it is appended
	   // at the end, so an empty database gives [saved title, auto title].
	   mServerList.clear();
	   
	   if(mDbHandler != null)
	   {
		   ServerInfoData listTitle = new ServerInfoData();
		   listTitle.ipDomain = getString(R.string.save_server_list);
		   listTitle.isTitle = true;
		   listTitle.isAutoDetector = false;
		   mServerList.add(listTitle);
		   
		   ArrayList<ServerInfoData> tempList = mDbHandler.selectAll(this);

		   boolean setAutoTitle = false;
		   
		   if(tempList != null && tempList.size() > 0)
		   {
			   Iterator<ServerInfoData> iter =  tempList.iterator();
			   ServerInfoData serverInfoData = null;
			   
			   // isLoginData is recomputed on every rebuild from the application's current server
			   // id, so it follows logins and logouts made anywhere.
			   int serverID = application.getServerID();
			   
			   while(iter.hasNext())
			   {
				   // Checked per row so that closing the screen during a long read stops the
				   // background rebuild, leaving the list partly filled.
				   if(isFinishing()) return false;
				   
				   serverInfoData = iter.next();
				   
				   
				   if(serverID == serverInfoData.id)
				   {
					   serverInfoData.isLoginData = true;
				   }
				   else
				   {
					   serverInfoData.isLoginData = false;
				   }
				   
				   if(!serverInfoData.isAutoDetector)
				   {
					   mServerList.add(serverInfoData);
				   }
				   else
				   {
					   if(serverInfoData.isAutoDetector && !setAutoTitle)
					   {
						   ServerInfoData listTitle1 = new ServerInfoData();
						   listTitle1.ipDomain = getString(R.string.auto_search_server_list);
						   listTitle1.isTitle = true;
						   listTitle1.isAutoDetector = true;
						   mServerList.add(listTitle1);
						   setAutoTitle = true;
						   mServerList.add(serverInfoData);
					   }
					   else
					   {
						   mServerList.add(serverInfoData);
					   }
				   }
			   }
			   
			   if(!setAutoTitle)
			   {
				   ServerInfoData listTitle1 = new ServerInfoData();
				   listTitle1.ipDomain = getString(R.string.auto_search_server_list);
				   listTitle1.isTitle = true;
				   listTitle1.isAutoDetector = true;
				   mServerList.add(listTitle1);
			   }
		   }
		   else
		   {
			   ServerInfoData listTitle1 = new ServerInfoData();
			   listTitle1.ipDomain  = getString(R.string.auto_search_server_list);
			   listTitle1.isTitle = true;
			   listTitle1.isAutoDetector = true;
			   mServerList.add(listTitle1);
		   }
	   }
	   
	   return true;
   }
    
    /**
     * The list starts hidden behind the progress bar until setListView swaps them. The delete-mode
     * buttons start hidden, and the search button is not used on this screen.
     */
    public void setUI() 
    {
    	mTitleView = (TextView)findViewById(R.id.top_title_view);
    	
    	
    	mServerlistView = (ListView)findViewById(R.id.ListView01);
    	mBtnAddServer = (ImageButton)findViewById(R.id.btn_addserver);
    	mBtnDeleteMenu = (ImageButton)findViewById(R.id.btn_deleteserver);
    	mBtnAllDelete = (ImageButton)findViewById(R.id.btn_alldelete);
    	mBtnAllCheck = (ImageButton)findViewById(R.id.all_check_button);
    	mBtnAllCancel = (ImageButton)findViewById(R.id.btn_allcancel);
    	mBtnDelete = (ImageButton)findViewById(R.id.btn_deleteitem);
    	
    	
    	mBtnTopBack = (ImageButton)findViewById(R.id.top_btn_back);
    	
    	mProgressBar = (ProgressBar)findViewById(R.id.ProgressBar01);
    	
    	mTitleView.setText(R.string.server_list);
		
		mBtnAllDelete.setVisibility(View.GONE);
		mBtnAllCheck.setVisibility(View.GONE);
		mBtnAllCancel.setVisibility(View.GONE);
		mBtnDelete.setVisibility(View.GONE);
		
		ImageButton btnSearch = (ImageButton)findViewById(R.id.top_btn_search);
		btnSearch.setVisibility(View.GONE);
		
    	mServerlistView.setVisibility(View.GONE);
    	mProgressBar.setVisibility(View.VISIBLE);
    	
    }
    
    /**
     * Only the fixed buttons are wired here; row-level handlers are set in setListView because the
     * adapter does not exist yet.
     */
    public void setEvent() 
    {
    	mBtnAddServer.setOnClickListener(addServerClickEvent);
    	mBtnDeleteMenu.setOnClickListener(deleteMenuClickEvent);
    	mBtnAllDelete.setOnClickListener(allDeleteClickEvent);
    	
    	mBtnAllCheck.setOnClickListener(allCheckClickEvent);
    	mBtnAllCancel.setOnClickListener(allCancelClickEvent);
    	mBtnDelete.setOnClickListener(deleteClickEvent);
    	
    	mBtnTopBack.setOnClickListener(topBackClickEvent);
    }
    
    /**
     * Must run on the main thread after getServerData. Each call builds a new adapter over the
     * same mServerList, clears its loading flag, and registers the row, checkbox, refresh, modify
     * and logout handlers on it.
     */
    public void setListView()
    {
    	
    	mServerlistView.setVisibility(View.VISIBLE);
    	mProgressBar.setVisibility(View.GONE);
    	
    	mServerlistAdapter = new ServerListAdapter(this, R.layout.server_list_items, mServerList);
    	
    	mServerlistView.setAdapter(mServerlistAdapter);
		
    	mServerlistAdapter.isAutoDetectorLoading = false;
    	
    	
    	mServerlistView.setOnItemClickListener(this);
    	
    	mServerlistAdapter.setOnCheckBoxClickListener(mCheckBoxClickListener);
    	mServerlistAdapter.setOnRefreshClickListener(mRefreshClickEvent);
    	mServerlistAdapter.setOnModifyClickListener(mModifyListener);
    	mServerlistAdapter.setOnLogoutClickListener(mLogoutListener);
    }
    
    
    public void getIntentData()
    {
    	Intent intent = getIntent();
    	
    	mListViewMode = intent.getIntExtra(SERVER_LIST_MODE, LIST_MODE_NORMAL);
    	mSettingFrom = intent.getIntExtra(SERVER_LIST_FROM, 0);
    	
    	// This extra is read under a literal key; true suppresses the automatic scan after the
    	// first load.
    	isLoginFromAccount = intent.getBooleanExtra("Account.list.return", false);
    }
    
    
    /**
     * Returns true only when ipDomain, serverPort, userId and userPassword are all non-blank and
     * both isUserIdSave and isUserPwdSave are set. For example, a row with every field filled but
     * isUserPwdSave off gives false.
     */
    private boolean checkMode(ServerInfoData serverInfoData)
    { 
    	boolean result =  (!StringUtil.isTrimEmpty(serverInfoData.ipDomain)
    			&& !StringUtil.isTrimEmpty(serverInfoData.serverPort)
                && !StringUtil.isTrimEmpty(serverInfoData.userId)
                && !StringUtil.isTrimEmpty(serverInfoData.userPassword))?(serverInfoData.isUserIdSave&&serverInfoData.isUserPwdSave):false;
    	
    	return result;
    }
    
    /**
     * Replaces any open progress dialog before starting LoginIndAsyncTask; isUpdate true makes the
     * task write the row back to the database after a successful login.
     */
    private void logIn(boolean isUpdate, ServerInfoData serverInfoData)
    {
    	if(mLoginDialog != null)
        {
    		mLoginDialog.dismiss();
    		mLoginDialog = null;
        }
    	
    	mLoginDialog = WaitDialog.show(this, R.string.login_loading_title, R.string.login_loading);
    	
    	mLoginIndAsyncTask =  new LoginIndAsyncTask(isUpdate, serverInfoData);
    	mLoginIndAsyncTask.execute();
    	
    	
    }
    
    /**
     * Runs the first getServerData off the main thread. Its boolean result is not used:
     * onPostExecute binds the list whenever the screen is still open and the task was not
     * cancelled.
     */
    class ServerListDataSet extends AsyncTask<Void, Void, Boolean>
    {
    	/**
    	 * Created together with the task on the main thread, so its posts run on the main thread.
    	 */
    	Handler handler = new Handler();
    	
    	public ServerListDataSet()
    	{
    		
    	}
    	
    	@Override
		protected Boolean doInBackground(Void... params)
		{
    		
    		return getServerData();
		}
    	
    	@Override
		protected void onPostExecute(final Boolean v)
    	{
    		if(!isFinishing() && !isCancelled())
			{
				// The post defers binding to a later turn of the main loop, so the finishing and
				// cancel checks are repeated inside the runnable.
				handler.post(new Runnable()
		    	{
		     		@Override
					public void run()
		     		{
		     			if(!isFinishing() && !isCancelled())
						{
		     				setListView();
		     				
		     				// The scan starts only after the adapter exists, because
		     				// startNASDetector sets a flag on it.
		     				if(!isLoginFromAccount)
		     	            {
		     	            	startNASDetector();
		     	            }
		     				
			     			mServerlistAdapter.notifyDataSetChanged();
						}
		     		}		     		
		    	});
			}
    	}
    }
    
    /**
     * Snapshot of a row's id and login flag, taken when delete is pressed, so the dialog can
     * delete rows and log out even if the list is rebuilt while it is open.
     */
    private class serverInfoArray
    {
    	int id;
    	boolean isLoginData;
    	
    	serverInfoArray(int s_id, boolean s_isLoginData)
    	{
    		id = s_id;
    		isLoginData = s_isLoginData;
    	}
    }
    
    /**
     * Filled by deleteClickEvent and read by DeleteDialog in MODE_DELETE; it has to be filled
     * before the dialog is shown.
     */
    ArrayList<serverInfoArray> arrServerInfo = new ArrayList<serverInfoArray>();
    /**
     * Opens the editor in mode 0 with no row; a RESULT_OK reloads the list.
     */
    View.OnClickListener addServerClickEvent = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(SettingServerList.this, SettingAccount.class);
    		intent.putExtra("Account.Mode", 0);
    		startActivityForResult(intent, RESULT_SERVER_REQUEST_CODE);
		}
	};
	/**
	 * Delete mode is entered only if at least one row is neither a title nor auto-detected, so
	 * auto-detected rows cannot be picked for deletion here. Otherwise a toast says there is no
	 * saved server.
	 */
	View.OnClickListener deleteMenuClickEvent = new View.OnClickListener() {
		public void onClick(View v) {
			mServerlistAdapter.isCheckBoxVisible = true;
			mServerlistAdapter.notifyDataSetChanged();
			
			boolean isExistServerList = false;
			ArrayList<ServerInfoData> tempList = mServerList;
			if(tempList != null && tempList.size() > 0)
			{
				Iterator<ServerInfoData> iter =  tempList.iterator();
				
				while(iter.hasNext())
				{
					ServerInfoData serverInfoData = iter.next();
					
					if(!serverInfoData.isAutoDetector && !serverInfoData.isTitle) 
					{
						isExistServerList = true;
						
						break;
					}
				}
			}
			
			if(isExistServerList)
			{
				mBtnAddServer.setVisibility(View.GONE);
				mBtnDeleteMenu.setVisibility(View.GONE);
				
				mBtnAllDelete.setVisibility(View.VISIBLE);
				mBtnAllCheck.setVisibility(View.VISIBLE);
				mBtnDelete.setVisibility(View.VISIBLE);
				
	    	
	    		mListViewMode = LIST_MODE_DELETE;
	    		
			}
			else
			{
				application.ToastShow(SettingServerList.this, R.string.not_save_server, Toast.LENGTH_SHORT);
			}
		}
	};
	/**
	 * Asks for confirmation before wiping every saved entry; the wipe itself happens in
	 * DeleteDialog.
	 */
	View.OnClickListener allDeleteClickEvent = new View.OnClickListener() {
		public void onClick(View v) {
			if(mServerListPopup != null)
	    	{
	    		
	    		mServerListPopup.dismiss();
	    		mServerListPopup = null;
	    	}
			
			DeleteDialog deleteDialog = new DeleteDialog(getWindow().getContext(), R.string.warring, R.string.all_delete_massge, MODE_DELETE_ALL);
        	deleteDialog.show();
			
		}
	};
	
	/**
	 * In delete mode, marks every saved row as checked (titles and auto-detected rows excluded)
	 * under the activity lock, then swaps the all-check button for all-cancel.
	 */
	View.OnClickListener allCheckClickEvent = new View.OnClickListener() {
		public void onClick(View v) {
			
			ArrayList<ServerInfoData> tempList = null;
			if(LIST_MODE_DELETE == mListViewMode) {
				if(mServerList != null)
				{
					synchronized (SettingServerList.this) {
						tempList = mServerList;
						if(tempList != null && tempList.size() > 0)
						{
							Iterator<ServerInfoData> iter = tempList.iterator();
					
							while(iter.hasNext())
							{
								ServerInfoData serverInfoData = iter.next();
						
								if(!serverInfoData.isAutoDetector && !serverInfoData.isTitle) 
								{
									serverInfoData.isChecked = true;
								}
							}
						}
					}
				}	
				
				mServerlistAdapter.notifyDataSetChanged();
				mBtnAllCheck.setVisibility(View.GONE);
				mBtnAllCancel.setVisibility(View.VISIBLE);
				
			}
			
		}
	};
	
	/**
	 * The reverse of allCheckClickEvent: clears isChecked on every saved row and swaps the buttons
	 * back.
	 */
	View.OnClickListener allCancelClickEvent = new View.OnClickListener() {
		public void onClick(View v) {
			
			ArrayList<ServerInfoData> tempList = null;
			if(LIST_MODE_DELETE == mListViewMode) {
				if(mServerList != null)
				{
					synchronized (SettingServerList.this) {
						tempList = mServerList;
						if(tempList != null && tempList.size() > 0)
						{
							Iterator<ServerInfoData> iter = tempList.iterator();
					
							while(iter.hasNext())
							{
								ServerInfoData serverInfoData = iter.next();
						
								if(!serverInfoData.isAutoDetector && !serverInfoData.isTitle) 
								{
									serverInfoData.isChecked = false;
								}
							}
						}
					}
				}	
				
				mServerlistAdapter.notifyDataSetChanged();
				mBtnAllCancel.setVisibility(View.GONE);
				mBtnAllCheck.setVisibility(View.VISIBLE);
				
			}
			
		}
	};
	View.OnClickListener deleteClickEvent = new View.OnClickListener() 
	{
		public void onClick(View v)
		{
			// Nothing happens outside delete mode. If no row is checked, a toast appears and no
			// dialog opens; for example, checked rows with ids 3 and 5 leave two snapshots for the
			// dialog.
			if(LIST_MODE_DELETE == mListViewMode)
			{
				// collect only the entries that are checked right now
				arrServerInfo.clear();
				
				ArrayList<ServerInfoData> tempList = null;
				if(mServerList != null)
				{
					synchronized (SettingServerList.this) {
						tempList = mServerList;
						if(tempList != null && tempList.size() > 0)
						{
							Iterator<ServerInfoData> iter = tempList.iterator();
							
							while(iter.hasNext())
							{
								ServerInfoData serverInfoData = iter.next();
								
								if(!serverInfoData.isAutoDetector && !serverInfoData.isTitle) 
								{
									if(serverInfoData.isChecked)
									{
										// The login flag is copied now so the dialog knows to log
										// out before deleting the current server.
										serverInfoArray info = new serverInfoArray(serverInfoData.id, serverInfoData.isLoginData);
										arrServerInfo.add(info);
									}
								}
							}
						}
					}
				}	
				
				if(mServerListPopup != null)
		    	{
		    		
		    		mServerListPopup.dismiss();
		    		mServerListPopup = null;
		    	}
				
				if(arrServerInfo.size() < 1) {
        			application.ToastShow(SettingServerList.this, R.string.no_check_server, Toast.LENGTH_SHORT);
        		
				} else {
					DeleteDialog deleteDialog = new DeleteDialog(getWindow().getContext(), R.string.warring, R.string.delete_massge, MODE_DELETE);
		        	deleteDialog.show();
				}
				
			}
		}
	};
	
	View.OnClickListener topBackClickEvent = new View.OnClickListener() 
	{
		public void onClick(View v)
		{
			finish();
		}
	};
	
	/**
	 * A tap while the loading flag is set is ignored, so repeated taps do not stack scans.
	 */
	public View.OnClickListener mRefreshClickEvent = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if(!mServerlistAdapter.isAutoDetectorLoading)
			{
				startNASDetector();
			}
		}
	};
	
	public View.OnClickListener mCheckBoxClickListener = new View.OnClickListener() 
	{
		public void onClick(View v)
		{
			// The adapter keeps the row position in the checkbox's tag; position 0 is the
			// saved-servers title and is skipped.
			int position = (Integer) v.getTag();
			
			if(mServerlistAdapter.isCheckBoxVisible && position > 0 &&  mServerList.size() > position)
			{
				// Any single check shows the all-cancel button and any single uncheck shows the
				// all-check button, whatever the other rows' states are.
				if(((CheckBox) v).isChecked())
				{
					mServerList.get(position).isChecked = true;
					
					mBtnAllCheck.setVisibility(View.GONE);
		        	mBtnAllCancel.setVisibility(View.VISIBLE);
				}
				else
				{
					mServerList.get(position).isChecked = false;
					
					mBtnAllCheck.setVisibility(View.VISIBLE);
		        	mBtnAllCancel.setVisibility(View.GONE);
				}
			}
		}
	};
	
	public View.OnClickListener mModifyListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Opens the editor in mode 1 for the row whose button was tapped, in any list mode.
			int position = (Integer) v.getTag();
			
			Intent intent = new Intent(SettingServerList.this, SettingAccount.class);
    		
        	intent.putExtra("Account.Mode", 1);
        	intent.putExtra("Account.data", (Parcelable) mServerList.get(position));
        	startActivityForResult(intent, RESULT_SERVER_REQUEST_CODE);
		}
	};
	
	public View.OnClickListener mLogoutListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Logger.e("SettingServerList::mLogoutListener] ");
			
			// The rebuild runs on the main thread here and re-reads getServerID after logOut, so
			// the login marks reflect the state logOut leaves.
			application.logOut();
			
			getServerData();
			mServerlistAdapter.notifyDataSetChanged();
			application.ToastShow(SettingServerList.this, R.string.logout_success, Toast.LENGTH_SHORT);
		}
	};
	
	/**
	 * Confirmation dialog: button1 carries out the deletion chosen by deleteMode and button2 just
	 * closes it. Both buttons route to onClick here.
	 */
	class DeleteDialog extends Dialog implements View.OnClickListener {
        final Context mContext;
        TextView title;
        ImageButton saveButton;
        ImageButton cancelButton;
        int deleteMode = 0;	
        
        public DeleteDialog(Context context, int resTitle, int msg, int _deleteMode) {
        	super(context);
        	mContext = context;
        	deleteMode =  _deleteMode;
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	setContentView(R.layout.dialog_message);
        	
        	TextView dialogTitle = (TextView)findViewById(R.id.dialogTitle);
        	dialogTitle.setText(resTitle);
        	
        	title = (TextView)findViewById(R.id.message);
        	saveButton = (ImageButton)findViewById(R.id.button1);
        	cancelButton = (ImageButton)findViewById(R.id.button2);
        	
        	
        	
        	title.setText(msg);
        	
        	saveButton.setOnClickListener(this);
        	cancelButton.setOnClickListener(this);
        }

        public void onClick(View v) {
        	int item = v.getId();
        
        	// The dialog is dismissed first, then the database work runs on the main thread.
        	if( R.id.button1 == item) { 
        		dismiss();
        		// Delete-all removes every user-saved entry, always logs out and then reloads the
        		// list.
        		if(deleteMode == MODE_DELETE_ALL) {
        				mDbHandler.deleteAllUserSaveList(SettingServerList.this);
        				application.logOut();
        				
        				getServerData();
		        		mServerlistAdapter.notifyDataSetChanged();
						
        		} else {
        			// Each pending id is deleted in order, with logOut run first when the snapshot
        			// says it was the logged-in server. Afterwards the add and delete buttons
        			// return, the checkboxes hide, the mode becomes LIST_MODE_LOGIN and the list
        			// is reloaded.
        			if(arrServerInfo != null) {
	        			Iterator<serverInfoArray> iter = arrServerInfo.iterator();
	        			
	        			while(iter.hasNext())
	        			{
	        				serverInfoArray info = iter.next();
	        				if(info != null) {
			    				int serverId = info.id;
			    				
			    				Logger.i("SettingServerList::deleteClickEvent] info id: "+info.id + " info logindata: "+info.isLoginData);
			    				
			    				if(info.isLoginData)
			    					application.logOut();
			        			
			        			mDbHandler.delete(SettingServerList.this, serverId);
	        				}
	        			}
	        			
	        			
	        			mBtnAllDelete.setVisibility(View.GONE);
	
			        	mBtnAllCheck.setVisibility(View.GONE);
			        	mBtnAllCancel.setVisibility(View.GONE);
						
						mBtnDelete.setVisibility(View.GONE);
						
						
						mBtnAddServer.setVisibility(View.VISIBLE);
			    		mBtnDeleteMenu.setVisibility(View.VISIBLE);
			    		
			    		mListViewMode = LIST_MODE_LOGIN;
			    		
			    		getServerData();
			    		mServerlistAdapter.isCheckBoxVisible = false;
			    		mServerlistAdapter.notifyDataSetChanged();
			    		
	        		}
        		}
        		
        	}
        	else if(R.id.button2 == item)
        	{					
        		dismiss();
        	}
        }    	
    }

	/**
	 * Runs the network search on a worker thread with the Context passed to execute. With no
	 * Context it returns null, which the merge treats like an empty scan.
	 */
	class NASDetectorTask extends AsyncTask<Context, Void, ServerList>
	{
		public OnNASDetectorListener mOnNASDetectorListener;
		
		Handler handler = new Handler();
		
		@Override
		protected ServerList doInBackground(Context... params)
		{
			ServerList serverList = null;
			
			if(params != null && params.length >= 1)
			{
				NasDetector nas = new NasDetector(params[0]);
				
				Logger.e("NasDetector    : start searching");
				
				nas.doSearch();
				
				serverList = nas.getServerList();
			}
			
			return serverList;
		}
		
		/**
		 * Runs instead of onPostExecute when the scan is cancelled; it only clears the loading
		 * indicator, so no merge happens.
		 */
		@Override
		protected void onCancelled()
		{
			handler.post(new Runnable()
	    	{
	     		@Override
				public void run()
	     		{
	     			if(!isFinishing())
					{
	     				mServerlistAdapter.isAutoDetectorLoading = false;
	     				mServerlistAdapter.notifyDataSetChanged();
					}
	     		}	     		
	    	});
		}
		
		/**
		 * The result, null included, is handed to the listener through a main-thread post,
		 * provided the screen is not finishing.
		 */
		@Override
		protected void onPostExecute(final ServerList serverList)
		{
			if(serverList != null) Logger.d("serverList.getSize():" + serverList.getSize());
			
			final ServerList tempServerList = serverList;
			
			if(mOnNASDetectorListener != null)
			{
				if(isCancelled())
				{
					handler.post(new Runnable()
			    	{
			     		@Override
						public void run()
			     		{
			     			if(!isFinishing())
							{
			     				mOnNASDetectorListener.onNASDetectorResult(null);
							}
			     		}		     		
			    	});
				}
				else
				{
					handler.post(new Runnable()
			    	{
			     		@Override
						public void run()
			     		{
			     			if(!isFinishing())
							{
			     				mOnNASDetectorListener.onNASDetectorResult(tempServerList);
							}
			     		}		     		
			    	});
				}
			}
		}
		
		public void setOnNASDetectorListener(OnNASDetectorListener listener)
		{
			mOnNASDetectorListener = listener;
		}
	}

	
	/**
	 * Called on the main thread from NASDetectorTask's post. The merge writes to the database, so
	 * it gets its own background task, held in a field that the lifecycle methods cancel.
	 */
	@Override
	public void onNASDetectorResult(ServerList serverList)
	{
		mNasDetectorDataSet = new NASDetectorDataSet();
		mNasDetectorDataSet.execute(serverList);
	}
	
	/**
	 * Background merge of one scan result. Its boolean result is not used; completion and
	 * cancellation both post a reset of isAutoDetectorLoading.
	 */
	class NASDetectorDataSet extends AsyncTask<ServerList, Void, Boolean>
    {
    	Handler handler = new Handler();
    	
	
    	@Override
		protected Boolean doInBackground(ServerList... params)
		{
    		// params[0] may be null, which setNASDetectorData treats as an empty scan.
    		return setNASDetectorData(this, params[0]);
		}
    	
    	@Override
		protected void onCancelled()
		{
    		handler.post(new Runnable()
	    	{
	     		@Override
				public void run()
	     		{
	     			if(!isFinishing())
					{
	     				mServerlistAdapter.isAutoDetectorLoading = false;
	     				mServerlistAdapter.notifyDataSetChanged();
					}
	     		}	     		
	    	});
    	}
    	
    	@Override
		protected void onPostExecute(final Boolean v)
    	{
    		// isSuspend is checked along with isFinishing and the cancel flag; if any of them
    		// holds, no reset is posted from here.
    		if(!isFinishing() && !isSuspend() && !isCancelled())
			{
				handler.post(new Runnable()
		    	{
		     		@Override
					public void run()
		     		{
		     			if(!isFinishing())
						{
		     				mServerlistAdapter.isAutoDetectorLoading = false;
				    		mServerlistAdapter.notifyDataSetChanged();
						}
		     		}
		     		
		    	});
			}
    	}
    }
	
    /**
     * Merges one scan into the database and mServerList. Every auto-detected row is first marked
     * unused. Each advertisement with a server IP is then matched by MAC to an existing
     * auto-detected row and updated, or inserted as a new row. Finally the list keeps titles and
     * saved rows and appends the auto-detected rows read back. Returns false when stopped early or
     * when the scan is empty.
     */
    private boolean setNASDetectorData(NASDetectorDataSet nasDetector, ServerList serverList)
    {
    	Logger.d("isFinishing()" + isFinishing());
    	Logger.d("isSuspend():" + isSuspend());
    	Logger.d("nasDetector.isCancelled():" + nasDetector.isCancelled());
    	// The screen state and the task's cancel flag are checked here and again inside each loop,
    	// so a close or cancel stops the work between rows.
    	if(isFinishing() || isSuspend() || nasDetector.isCancelled()) return false;
    	
    	// Clearing the in-use mark first means only servers found again by this scan are marked in
    	// use below.
    	mDbHandler.updateAutoDetectorUserYn(this, false);
    	
    	if(serverList != null && serverList.getSize() != 0)
    	{
    		
    		ServerInfoData serverInfoData = null;
    		
    		final int serverListSize = serverList.getSize();
    		
    		for(int i = 0; i < serverListSize; i++)
        	{
    			if(isFinishing() || isSuspend() || nasDetector.isCancelled()) return false;
    			
    			// Each byte field of the advertisement becomes a trimmed string; only the server
    			// IP and the MAC are used below, the rest are only logged.
    			PACKET_NAS_ADVERTISEMENT serverInfo = serverList.getRawList().get(i);
    			
    			String srv_ip = StringUtil.bytes2StringTrim(serverInfo.srv_ip);
        	    		String cli_ip = StringUtil.bytes2StringTrim(serverInfo.cli_ip);
        	
        	    		String netmask = StringUtil.bytes2StringTrim(serverInfo.netmask);
        	    		String gateway = StringUtil.bytes2StringTrim(serverInfo.gateway);
        	
        	    		String pri_dns = StringUtil.bytes2StringTrim(serverInfo.pri_dns);
        	    		String sec_dns = StringUtil.bytes2StringTrim(serverInfo.sec_dns);
        	
        	    		String mac = StringUtil.bytes2StringTrim(serverInfo.mac);
        	    		String srv_name = StringUtil.bytes2StringTrim(serverInfo.srv_name);
        	    		String srv_desc = StringUtil.bytes2StringTrim(serverInfo.srv_desc);
        	
        	    		String workgroup = StringUtil.bytes2StringTrim(serverInfo.workgroup);
        	    		String wins = StringUtil.bytes2StringTrim(serverInfo.wins);
        	    		String wins_ip = StringUtil.bytes2StringTrim(serverInfo.wins_ip);
        	
        	    		String srv_pass = StringUtil.bytes2StringTrim(serverInfo.srv_pass);
        	    		String srv_model_name = StringUtil.bytes2StringTrim(serverInfo.srv_model_name);
        	    		String srv_serial = StringUtil.bytes2StringTrim(serverInfo.srv_serial);
        	
        	    		String op_code = StringUtil.bytes2StringTrim(serverInfo.op_code);
        	    		String op_result = StringUtil.bytes2StringTrim(serverInfo.op_result);
        	    		String DDNS_UserName = StringUtil.bytes2StringTrim(serverInfo.DDNS_UserName);
        	    		String DDNS_PassWord = StringUtil.bytes2StringTrim(serverInfo.DDNS_PassWord);
        	    		String srv_DDNS_name = StringUtil.bytes2StringTrim(serverInfo.srv_DDNS_name);
        	    		String model_name = StringUtil.bytes2StringTrim(serverInfo.model_name);
        	    		String model_firmver = StringUtil.bytes2StringTrim(serverInfo.model_firmver);
        	    		
        	    			
        	    		String upnp_enable = StringUtil.bytes2StringTrim(serverInfo.upnp_enable);
        	    		String ftp_enable = StringUtil.bytes2StringTrim(serverInfo.ftp_enable);
        	    		String ftp_port = StringUtil.bytes2StringTrim(serverInfo.ftp_port);
        	    		String ddns_enable = StringUtil.bytes2StringTrim(serverInfo.ddns_enable);
        	    		
				Logger.i("++++++++++++++++++++++++++++");        	    		
				Logger.i("++++++++++++++++++++++++++++");        	    		
    				Logger.i("srv_ip         ["+srv_ip+"]");
    				Logger.i("cli_ip         ["+cli_ip+"]");
    				Logger.i("netmask        ["+netmask+"]");
    				Logger.i("gateway        ["+gateway+"]");
    				Logger.i("pri_dns        ["+pri_dns+"]");
    				Logger.i("sec_dns        ["+sec_dns+"]");
    				Logger.i("mac            ["+mac+"]");
    				Logger.i("srv_name       ["+srv_name+"]");
    				Logger.i("srv_desc       ["+srv_desc+"]");
    				Logger.i("workgroup      ["+workgroup+"]");
    				Logger.i("wins           ["+wins+"]");
    				Logger.i("wins_ip        ["+wins_ip+"]");
    				// Password fields are logged only as **** or as empty.
    				Logger.i("srv_pass       ["+(StringUtil.isEmpty(srv_pass) ? "" : "****")+"]");
    				Logger.i("srv_model_name ["+srv_model_name+"]");
    				Logger.i("srv_serial     ["+srv_serial+"]");
    				Logger.i("op_code        ["+op_code+"]");
    				Logger.i("op_result      ["+op_result+"]");
    				Logger.i("DDNS_UserName  ["+DDNS_UserName+"]");
    				Logger.i("DDNS_PassWord  ["+(StringUtil.isEmpty(DDNS_PassWord) ? "" : "****")+"]");
    				Logger.i("srv_DDNS_name  ["+srv_DDNS_name+"]");
    				Logger.i("model_name     ["+model_name+"]");
    				Logger.i("model_firmver  ["+model_firmver+"]");
    				
    				
    				Logger.i("upnp_enable    ["+upnp_enable+"]");
    				Logger.i("ftp_enable     ["+ftp_enable+"]");
    				Logger.i("ftp_port       ["+ftp_port+"]");
    				Logger.i("ddns_enable    ["+ddns_enable+"]");
    				
				Logger.i("++++++++++++++++++++++++++++");        	    				
				Logger.i("++++++++++++++++++++++++++++");        	    				
    			
        	    		// Advertisements with an empty server IP are skipped entirely.
        	    		if(!StringUtil.isEmpty(srv_ip))
        	    		{
        	    			boolean isUpdate = false;
        	    			
        	    			// The MAC keys an auto-detected row. A known MAC updates that row,
        	    			// keeping its stored port and credentials; an unknown one creates a
        	    			// row with the default port. With no MAC the row is always new and its
        	    			// reference becomes N/A, so each such scan inserts another row.
        	    			if(!StringUtil.isEmpty(mac))
        	    			{
        	    				ArrayList<ServerInfoData> resultData = mDbHandler.searchAutoDetector(this, mac);
        	    			
        	    				if(resultData != null && resultData.size() > 0)
        	    				{
        	    					serverInfoData = resultData.get(0);
        	    					isUpdate = true;
        	    				}
        	    				else
        	    				{
        	    					serverInfoData = new ServerInfoData();
        	    					serverInfoData.serverPort = ConnectInfo.DEFAULT_SERVER_PORT;
        	    				}
        	    			}
        	    			else
        	    			{
        	    				mac = "N/A";
        	    				serverInfoData = new ServerInfoData();
        	    				serverInfoData.serverPort = ConnectInfo.DEFAULT_SERVER_PORT;
        	    			}
        	    			
        	    			
        	    			serverInfoData.ipDomain = srv_ip;
        	    			serverInfoData.isAutoDetector = true;
        	    			serverInfoData.isUseYN = true;
        	    			
        	    			// refServerInfo stores the MAC that searchAutoDetector matches on the
        	    			// next scan.
        	    			serverInfoData.refServerInfo = mac;
        	    			
        	    			
        	    			if(isUpdate)
        	    			{
        	    				// The row returned by searchAutoDetector is reused, so the update
        	    				// writes the refreshed IP and in-use mark under its existing id.
        	    				mDbHandler.update(this, serverInfoData);
        	    			}
        	    			else
        	    			{
        	    				// New rows start with empty credentials and both save flags off,
        	    				// so checkMode rejects them and a tap in login mode opens the
        	    				// editor.
        	    				serverInfoData.isUserIdSave = false;
                    				serverInfoData.isUserPwdSave = false;
                    				serverInfoData.userId = "";
                    				serverInfoData.userPassword = "";
        	    				
        	    				mDbHandler.insert(this, serverInfoData);
        	    			}
        	    		}
        	}
    		
    		
    		
    		// Other writers lock the activity as well. The list is cloned first because
    		// it is cleared here and refilled from that snapshot.
    		synchronized(SettingServerList.this)
    		{
    			ArrayList<ServerInfoData> serverListData = (ArrayList<ServerInfoData>) mServerList.clone();
    			serverListData.size();
    			
    		    Iterator<ServerInfoData> iter = serverListData.iterator();
    		    
    			mServerList.clear();
    		    
    			// Worked case: the list is [saved title, A, auto title, B], where B is
    			// auto-detected, has id 7 and is logged in. The walk keeps saved title, A and auto
    			// title, drops B and sets loginLost. If the read-back contains id 7, B returns
    			// with isLoginData true and loginLost is cleared; otherwise logOut runs at the
    			// end.
    			int serverID = application.getServerID();
    			boolean loginLost = false;
    		    
    			while(iter.hasNext())
    			{
    				if(isFinishing() || isSuspend() || nasDetector.isCancelled()) return false;
    			
    				serverInfoData = iter.next();
    			
    				// Titles are kept unchanged; saved rows are kept with their login mark
    				// recomputed from the current server id.
    				if(!serverInfoData.isAutoDetector || serverInfoData.isTitle) 
    				{
    					if(serverInfoData.isTitle)
    					{
    						mServerList.add(serverInfoData);
    					}
    					else
    					{
    						if(serverID == serverInfoData.id)
    						{
    							serverInfoData.isLoginData = true;
    						}
    						else
    						{
    							serverInfoData.isLoginData = false;
    						}
    						
    						mServerList.add(serverInfoData);
    					}
    				}
    				else
    				{
    					// The current login is an auto-detected entry being dropped here; it is
    					// logged out below only if this scan does not find it again.
    					if(serverID == serverInfoData.id)
    					{
    						loginLost = true;
	     				}
    				}
    			}
    		
    			// Auto-detected rows come back from the database after the titles, so they always
    			// end up at the tail of mServerList. The read gives null when no row is in use.
    			ArrayList<ServerInfoData> resultData = mDbHandler.selectLocalAllData(this, true);
    		
    			// A null read becomes an empty iterator, leaving only titles and saved rows.
    			iter = resultData != null ? resultData.iterator() : new ArrayList<ServerInfoData>().iterator();
        	    
        		while(iter.hasNext())
        		{
        			if(isFinishing() || isSuspend() || nasDetector.isCancelled()) return false;
        			serverInfoData = iter.next();
        			
        			if(serverID == serverInfoData.id)
				{
		    			serverInfoData.isLoginData = true;
		    			loginLost = false;
				}
		    		else
	       			{
		    			serverInfoData.isLoginData = false;
	       			}
    			
        			mServerList.add(serverInfoData);
        		}
        		// The logout waits until the read-back is done, so a login server that this scan
        		// found again stays logged in.
        		if(loginLost) application.logOut();
    		}
    		
    		
    		return true;
    	}
    	else
    	{
    		// For an empty or missing scan, auto-detected rows are stripped from the list under
    		// the same lock and none are read back. If one of them was the current login, logOut
    		// runs at once. The method then returns false.
    		if(serverList == null || serverList.getSize() == 0)
    		{
    			synchronized(SettingServerList.this)
    			{
	        		ArrayList<ServerInfoData> serverListData = (ArrayList<ServerInfoData>) mServerList.clone();
	 			
	 			 	Iterator<ServerInfoData> iter = serverListData.iterator();
	             
	              mServerList.clear();
	              
	              int serverID = application.getServerID();
	              
	              while(iter.hasNext())
	 			{
	                 if(isFinishing() || isSuspend() || nasDetector.isCancelled()) return false;
	 				 ServerInfoData serverInfoData = iter.next();
	 				
	 				if(!serverInfoData.isAutoDetector || serverInfoData.isTitle) 
	 				{
	 					if(serverInfoData.isTitle)
	     				{
	     					mServerList.add(serverInfoData);
	     				}
	     				else
	     				{
	     					if(serverID == serverInfoData.id)
	     					{
	     						serverInfoData.isLoginData = true;
	     					}
	     					else
	     					{
	     						serverInfoData.isLoginData = false;
	     					}
	     					
	     					mServerList.add(serverInfoData);
	     				}
	 				}
	 				else
	 				{
    					if(serverID == serverInfoData.id)
    					{
    						application.logOut();
	     				}
	 				}
	 			}
    			}
    		}
    		
	    	return false;
    	}
    }
    
   	/**
   	 * Logs in to one row in the background through application.setUserInfo and reports every
   	 * outcome through posts to a Handler created on the main thread.
   	 */
   	class LoginIndAsyncTask extends AsyncTask<Void, Void, Boolean>
   	{
   		Handler handler = new Handler();
   		ServerInfoData mServerInfo = null;
   		boolean isUpdate = false;
   		
   		public LoginIndAsyncTask(boolean isUpdate, ServerInfoData serverInfo)
   		{
   			this.isUpdate = isUpdate;
   			mServerInfo = serverInfo;
   		}
   		
   		@Override
   		protected Boolean doInBackground(Void... params)
   		{
   			
   			
   			// A blocking call made on the worker thread with the row's address, port and stored
   			// credentials.
   			ParserCommonResult parserCommonResult = application.setUserInfo(SettingServerList.this, mServerInfo.ipDomain, mServerInfo.serverPort, mServerInfo.userId, mServerInfo.userPassword);
   			
   			// On failure, the toast message is chosen from the error code, then the editor opens
   			// in mode 2 so the user can correct the entry; its RESULT_OK is handled as a login
   			// result in onActivityResult.
   			if(!parserCommonResult.isLoginOk)
   			{
   				final XMLProtocol.NetworkErrorCode eErrorCode = parserCommonResult.eErrorCode;
   				final boolean isHostNotFound = parserCommonResult.isHostNotFound;
   				
   				handler.post(new Runnable()
   		    	{
   		     		public void run()
   		     		{
   		     			if(!isFinishing())
   		     			{
   		     				int resMessage;
   		     				int toastLength = Toast.LENGTH_SHORT;
   		     				
   		     				// CODE_801 maps to the user-name message and CODE_802 to the password
   		     				// message. CODE_401 maps to the unsupported-NAS message with a long
   		     				// toast. Otherwise an unresolved host gives the DNS message and
   		     				// anything else the generic failure message.
   		     				if(XMLProtocol.NetworkErrorCode.CODE_801 == eErrorCode)
   		     				{
   		     					resMessage = R.string.login_user_fail;
   		     				}
   		     				else if(XMLProtocol.NetworkErrorCode.CODE_802 == eErrorCode)
   		     				{
   		     					resMessage = R.string.login_password_fail;
   		     				}
   		     				else if(XMLProtocol.NetworkErrorCode.CODE_401 == eErrorCode)
   		     				{
   		     					resMessage = R.string.not_support_nas;
   		     					toastLength = Toast.LENGTH_LONG;
   		     				}
   		     				else if(isHostNotFound)
   		     				{
   		     					resMessage = R.string.login_fail_dns_not_found;
   		     				}
   		     				else
   		     				{
   		     					resMessage = R.string.login_fail;
   		     				}
   		     				
   		     				application.ToastShow(SettingServerList.this, resMessage, toastLength);
   		     				
   		     				Intent intent = new Intent(SettingServerList.this, SettingAccount.class);
   				        	
   				        	intent.putExtra("Account.Mode", 2);
   				        	intent.putExtra("Account.data", mServerInfo);
   				        	
   				        	if(mSettingFrom != 0)
   				        	{
   				        		intent.putExtra("Account.from", 10);
   				        	}
   				        	
   				        	startActivityForResult(intent, RESULT_SERVER_LOGIN_REQUEST);
   		     			}
   		     		}		     		
   		    	});
   				return false;
   			}
   			else
   			{
   				boolean result = false;
   				
   				// With isUpdate the row is saved back, and a failed write undoes the login with
   				// logOut; without it the login counts as stored.
   				if(isUpdate)
   				{
   					result = mDbHandler.update(SettingServerList.this, mServerInfo);
   				}
   				else
   				{
   					result = true;
   				}
   				
   				if(result)
   				{
   					// The id is captured for the runnable. setServerID is posted from here, before
   					// onPostExecute posts its own runnable to the same Handler, so the server id
   					// is set before finish runs.
   					final int serverId = mServerInfo.id;
   					
   					handler.post(new Runnable()
   			    	{
   			     		@Override
   						public void run()
   			     		{
   			     			if(!isFinishing())
   			     			{
   				     			application.setServerID(serverId);
   				     			
   				     			application.ToastShow(SettingServerList.this, R.string.login_success, Toast.LENGTH_SHORT);
   			     			}
   			     		}		     		
   			    	});
   					return true;
   				}
   				else
   				{
   					handler.post(new Runnable()
   		    		{
   		         		@Override
						public void run()
   		         		{ 
   		         			if(!isFinishing())
   	         				{
   		         				application.logOut();
   		         				application.ToastShow(SettingServerList.this, R.string.login_db_error, Toast.LENGTH_SHORT);
   	         				}
   		         		}		     		
   		        	});
   					
   					return false;
   				}
   			}
   			
   		}
   		
   		/**
   		 * Cancellation only closes the progress dialog.
   		 */
   		@Override
   		protected void onCancelled() 
   		{
   			handler.post(new Runnable()
   	    	{
   	     		@Override
				public void run()
   	     		{
   	     			if(!isFinishing())
   	     			{
   	     				if(mLoginDialog != null) 
   				 		{
   	     					mLoginDialog.dismiss();
   	     					mLoginDialog = null;
   				 		}
   	     			}
   	     		}		     		
   	    	});
   		}
   		
   		@Override
   		protected void onPostExecute(final Boolean result)
   		{
   			// When the screen is closing or the task was cancelled, the dialog is closed right
   			// away. Otherwise closing it and, on success, setResult and finish happen in a later
   			// post.
   			if(isFinishing() || isCancelled())
   			{
   				if(mLoginDialog != null) 
   				{
   					mLoginDialog.dismiss();
   					mLoginDialog = null;
   				}
   			}
   			else
   			{
   				handler.post(new Runnable()
   		    	{
   		     		@Override
					public void run()
   		     		{
   		     			if(!isFinishing() && !isCancelled())
   		     			{
   		     				if(mLoginDialog != null) 
   		     				{
   		     					mLoginDialog.dismiss();
   		     					mLoginDialog = null;
   		     				}
   		     				
   		     				// A failed login leaves the screen open; the failure post has already
   		     				// shown a toast and opened the editor.
   		     				if(result)
   		     				{
   		     					setResult(RESULT_OK);
   		     	            	finish();
   		     				}
   		     			}
   		     		}		     		
   		    	});
   			}
   		}
   	}
   	
}
