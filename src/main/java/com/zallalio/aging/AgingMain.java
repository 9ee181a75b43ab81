/*
 * Activity that runs an aging test sequence with DFEngine and hosts the view each case supplies.
 * onCreate copies the case XML and an iperf binary out of the assets, builds the engine on that
 * XML with this activity as its UICallback, and starts the first case; the engine then calls back
 * through setCaseContent, setUiVisible and onCaseCompleted. mCurrentState picks the layout (case
 * view or the all-cases list) and how a pass signal or a list click is applied. Key sequences open
 * a reboot dialog or close the screen, and any onStop releases the engine and ends the process.
 */
package com.zallalio.aging;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.aging.engine.BaseCase;
import com.zallalio.aging.engine.DFEngine;
import com.zallalio.aging.engine.LockLayer;
import com.zallalio.aging.engine.UICallback;
import com.zallalio.aging.engine.Utils;
import com.zallalio.qa.R;

import java.io.File;

/***
 * 测试项目的主类，所有Case的回调都在这个类中处理
 * 
 */
public class AgingMain extends Activity implements UICallback, View.OnClickListener,
    AdapterView.OnItemClickListener {
  
  @SuppressLint("SdCardPath")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);
    Utils.setDensity(getApplication());
    Utils.setOrientation(AgingMain.this, "height");

    // Loads the main layout first, since the case container looked up below only exists after
    // setContentView.
    switchView();
    // The case list is copied from the assets on every launch, replacing any file left on storage
    // by an earlier run; copy errors are only printed by FileUtils.
    final File caseFile = new File(FileUtils.getStorageDirectory(this, "dranbox") + File.separator + "custom_aging_cases.xml");
    FileUtils.copyAssetsFile(AgingMain.this, "custom_aging_cases.xml", caseFile);
    FileUtils.copyAssetsFile(AgingMain.this, "iperf", new File("data/data/com.zallalio.qa/bin/iperf"));
    // exeCmd runs on its own thread and does not wait, so the chmod may still be pending when
    // onCreate goes on; the command is not run through a shell.
    FileUtils.exeCmd("chmod 777 /data/data/com.zallalio.qa/bin/iperf");
    /* 设置应用不进入休眠 */
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    mCaseContent = (ViewGroup) this.findViewById(R.id.case_content);
    new LockLayer(this);
    mEngine = new DFEngine(this, caseFile.getPath());
    // The callback is set before startNextCase so the first case's view and results reach this
    // activity.
    mEngine.setUICallback(AgingMain.this);
    mEngine.startNextCase();
  }

  /**
   * Stop
   */
  @Override
  protected void onStop() {
    // Every stop, including moving to the background, releases the engine and ends the process
    // with System.exit, which does not return normally.
    if (mEngine != null) {
        mEngine.release();
        mEngine = null;
      }
      System.exit(0);
    super.onStop();
  }

  /**
   * onPause
   */
  @Override
  protected void onPause() {
    super.onPause();
    // The fake_plug node is reset to 0 whenever the activity pauses; the cases are released only
    // when it is finishing, as a paused screen that stays comes back to them.
    FileUtils.setExcmd0();
    // onDestroy is called directly here; its null check on mEngine makes the later call from the
    // system skip the release.
    if (isFinishing()) {
      onDestroy();
    }
  }

  /**
   * onDestroy
   */
  @Override
  public void onDestroy() {
    // mEngine is cleared after release so a second call, from onPause or the system, does not
    // release it again.
    if (mEngine != null) {
      mEngine.release();
      mEngine = null;
    }
    FileUtils.setExcmd0();
    super.onDestroy();
  }

  /**
   * Key up
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    String TAG = "onKeyUp";
    Log.i(TAG, keyCode+"");
    
    // Keys 1, D-pad left and both volume keys share keyPressCount and time with D-pad right below.
    // The first key-up stamps time and counts 1; each key-up within 3000 ms of that stamp adds
    // one, and a later one resets both to 0 without counting. The key-up that finds the count at
    // 5, the sixth in a row, shows the dialog whatever its delay. Example: five left presses
    // within 3 s, then one right press, shows the right-hand dialog.
    if(keyCode == KeyEvent.KEYCODE_1 || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            //counts时间内up超过5次，弹出进行确认框，点击ok按钮重启 
            if(keyPressCount == 0){
              time = System.currentTimeMillis();
            }
            if(keyPressCount == 5){
              time = 0;
              keyPressCount = 0;
              AlertDialog dlg = new AlertDialog.Builder(this)  
                      .setTitle("close selinux presss ok and will reboot?")  
                      .setPositiveButton("ok", new DialogInterface.OnClickListener()  
                      {  
                          @Override  
                          public void onClick(DialogInterface dialog, int which)  
                          {  
                              // Ok only sends an ACTION_REBOOT broadcast with these three extras;
                              // "no" just closes the dialog.
                              Intent intent = new Intent(Intent.ACTION_REBOOT);
                              intent.putExtra("nowait", 1);
                              intent.putExtra("interval", 1);
                              intent.putExtra("window", 0);
                              sendBroadcast(intent);
                          }  
                      }).setNeutralButton("no", null).create();  
              dlg.show();
              
            return true;
            }else{
              //焦点计时超过3秒重置计时器和点击up计数
              if((System.currentTimeMillis() - time) > 3000){
                time = 0;
                keyPressCount = 0;
              } else {
                keyPressCount++;
              }
            }
    }
    
    // D-pad right uses the same counting on the shared fields, so it can complete a sequence begun
    // with the keys above.
    if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        //counts时间内up超过5次，弹出进行确认框，点击ok按钮重启 
        if(keyPressCount == 0){
          time = System.currentTimeMillis();
        }
        if(keyPressCount == 5){
          time = 0;
          keyPressCount = 0;
          AlertDialog dlg = new AlertDialog.Builder(AgingMain.this)  
                  .setTitle("open selinux presss ok and will reboot?")  
                  .setPositiveButton("ok", new DialogInterface.OnClickListener()  
                  {  
                      @Override  
                      public void onClick(DialogInterface dialog, int which)  
                      {  
                          Intent intent = new Intent(Intent.ACTION_REBOOT);
                          intent.putExtra("nowait", 1);
                          intent.putExtra("interval", 1);
                          intent.putExtra("window", 0);
                          sendBroadcast(intent);
                      }  
                  }).setNeutralButton("no", null).create();  
          dlg.show();
          return true;
        }else{
          //焦点计时超过3秒重置计时器和点击up计数
          if((System.currentTimeMillis() - time) > 3000){
            time = 0;
            keyPressCount = 0;
          } else {
            keyPressCount++;
          }
        }
    }
    // Back is always consumed, so the default back behaviour never runs here; leaving takes five
    // quick presses.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
        click5TimesExit();
        
        return true;
    }
    // Every key-up not consumed above, including counted ones that did not open a dialog, is
    // reported as unhandled.
    return false;
  }

  /**
   * Times of the last five back presses, oldest first; entries stay 0 until five presses have been
   * made.
   */
  private long[] mHits = new long[5];
  // 3秒内连按5次返回键退出
  private void click5TimesExit(){
      // Shifts the window one place left and stores the newest time last, so mHits[0] holds the
      // fifth-latest press. Example: presses at uptime 10000, 10500, 11000, 11500 and 12000 leave
      // mHits[0] = 10000, which is at least 12000 - 3000, so the screen finishes. uptimeMillis is
      // unaffected by wall-clock changes.
      System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
      mHits[mHits.length - 1] = SystemClock.uptimeMillis();
      if (mHits[0] >= (SystemClock.uptimeMillis() - 3000)) {
          finish();
      }
  }

  /**
   * The MENU key's items: 1 finishes the run, 2 shows every case with its result.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(0, 1, 0, R.string.finish_exit);
    menu.add(0, 2, 0, R.string.title_all_list);
    return true;
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Both items write the current case's own result back through the engine before leaving the
    // case view; for item 1 any exception is ignored so finish still runs.
    switch (item.getItemId()) {
    case 1:
      int result=mEngine.getCurCase().getResult();
      try{
        mEngine.setCurCaseResult(result);
      }catch(Exception e){}
      Log.d("mopp","onOptionsItemSelected finish");
      finish();
      break;
    case 2:
      mCurrentState = STATE_ALL_LIST;
      int resultEx=mEngine.getCurCase().getResult();
      mEngine.setCurCaseResult(resultEx);
      switchView();
      break;
    default:
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Switch  Main Layout
   */
  private void switchToMain() {
    // The old container is cleared after setContentView has detached it, so a case view it held
    // loses its parent and can be added to the new container; addView rejects a view that still
    // has one.
    setContentView(R.layout.main);
    if (null != mCaseContent) {
      mCaseContent.removeAllViews();
    }
    mCaseContent = (ViewGroup) this.findViewById(R.id.case_content);
  }

  /**
   * Switch  List Layout
   */
  private void switchToList() {
    // The list reads cases straight from the engine through mAdapter; row taps go to onItemClick
    // and the return button to onClick.
    setContentView(R.layout.all_case_list);
    ListView list = (ListView) this.findViewById(R.id.list);
    list.setOnItemClickListener(this);
    list.setAdapter(mAdapter);
    setTitle(R.string.title_all_list);
    findViewById(R.id.btn_return).setOnClickListener(this);
  }

  /**
   * Switch View [main_layout/list]
   */
  private void switchView() {
    // STATE_RESULT keeps whatever layout is showing; the menu is rebuilt in every state.
    switch (mCurrentState) {
    case STATE_NORMAL:
      switchToMain();
      break;
    case STATE_RESULT:
      break;
    case STATE_ALL_LIST:
      switchToList();
      break;
    default:
      break;
    }
    this.invalidateOptionsMenu();
}

  /**
   * Show case view
   */
  @Override
  public void setCaseContent(View view) {
    // A null view keeps the current one; otherwise the container holds only the newest case view.
    if (view != null) {
      mCaseContent.removeAllViews();
      mCaseContent.addView(view);
    }
  }

  /**
   * OnClick
   */
  @Override
  public void onClick(View v) {
    // Leaving the list restores the case layout, then lets the engine resume its current case in
    // the normal flow.
    switch (v.getId()) {
    case R.id.btn_return:
      mCurrentState = STATE_NORMAL;
      switchView();
      mEngine.startCurCaseAtFlowing();
      break;
    default:
      break;
    }
  }
  
  /**
   * Result code 2 is a pass, as ResultAdapter shows it. In the normal state the current case is
   * marked and the run moves on; in the list state the case last opened from the list (mPosition)
   * is marked and the list reloaded; in the result state only the current case is marked and the
   * layout stays as is.
   */
  private void passedit(){
    if(mCurrentState==STATE_NORMAL){
    	mEngine.setCurCaseResult(2);
    	mEngine.startNextCase();
    }else if(STATE_ALL_LIST == mCurrentState){
    	mEngine.getCase(mPosition).setResult(2);
        switchView();
    }else if(STATE_RESULT == mCurrentState){
    	mEngine.setCurCaseResult(2);
        switchView();
    }
  }

  /**
   * OnCase Completed
   */
  @Override
  public void onCaseCompleted() {
    // From here a list tap opens a case for review and a pass signal marks only the current case.
    mCurrentState = STATE_RESULT;
    // With no cases there is no result to show, so only a message is printed.
    if (mEngine.getCaseSize() > 0) {
      showResultDialog();
    } else {
      System.out.print("OPEN XML ERROR");
    }
    Log.d("mopp","onCaseCompleted finish");
    // The result dialog's buttons end the screen; without cases there is none, so it ends here.
    if (mEngine.getCaseSize() == 0) {
      this.finish();
    }
  }

  /**
   * SHOW RESULT Pop-Dialog
   */
  private void showResultDialog() {
    // Not cancelable, so back cannot dismiss it; one of the three buttons must be chosen.
    final AlertDialog alertDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.finish_title).setCancelable(false)
        .setPositiveButton(R.string.finish_uninstall, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
        	  // The engine is released before the packages are removed; a failure there is printed
        	  // and the removal still runs.
        	  try {
            	  mEngine.release();
            	} catch (Exception e) { 
            	  e.printStackTrace();
                } 
            
    		// Deletes the matching APKs from /system/app and uninstalls the two packages with -k,
    		// which keeps their data and cache directories; the commands run through QwUtil and no
    		// result is checked here.
    		QwUtil.execQwCmdSilent("rm /system/app/DragonPhone*.apk");
        	QwUtil.execQwCmdSilent("pm uninstall -k com.softwinner.dragonphone");
        	QwUtil.execQwCmdSilent("rm /system/app/DragonBox*.apk");
        	QwUtil.execQwCmdSilent("pm uninstall -k com.softwinner.dragonbox");     	  
          }
        }).setNegativeButton(R.string.finish_change, new DialogInterface.OnClickListener() {
          // Only closes the dialog, leaving the activity in STATE_RESULT.
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        }).setNeutralButton(R.string.finish_exit, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
        	finish();
          }
        }).create();
    alertDialog.show();
    // android.R.id.button2 is the negative button, so focus starts on it and a select press on the
    // default focus does not take the uninstall path.
    Button btn = (Button) alertDialog.getWindow().findViewById(android.R.id.button2);
    btn.requestFocus();
  }

  /**
   * about state
   */
  private static final int STATE_NORMAL = 0x000;

  private static final int STATE_RESULT = 0x001;

  private static final int STATE_ALL_LIST = 0x002;
  
  /**
   * member
   */
  private int mCurrentState = STATE_NORMAL;

  /**
   * Created in onCreate and cleared after release in onStop or onDestroy.
   */
  private DFEngine mEngine;

  /**
   * Container for the current case's view, replaced each time switchToMain loads the layout.
   */
  private ViewGroup mCaseContent;

  /**
   * Backed by the engine, so it keeps no list of its own and shows the engine's current results.
   */
  private ResultAdapter mAdapter = new ResultAdapter();

  /**
   * 列表的ListAdapter
   * 
   */
  private class ResultAdapter extends BaseAdapter {
    /**
     * Constructor
     */
    private ResultAdapter() {
    }

    /**
     * get list count 
     */
    @Override
    public int getCount() {
      // Counts straight from the engine, so mEngine must be set whenever the list is drawn.
      return mEngine.getCaseSize();
    }

    /**
     * get item
     */
    @Override
    public BaseCase getItem(int position) {
      return mEngine.getCase(position);
    }

    /**
     * get id
     */
    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * getView
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Rows are reused, so both branches below set layout params and visibility explicitly; a row
      // hidden for one case shows again for the next.
      if (null == convertView) {
        convertView = View.inflate(AgingMain.this, R.layout.result_item, null);
      }
      TextView tv = (TextView) convertView;
      BaseCase curCase = getItem(position);
      String result = ":";
      // Cases with result 0 collapse to a 1 pixel high, GONE row, so the list shows only cases
      // that have a result.
      if(curCase.getResult()==0){
        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,1));
        convertView.setVisibility(View.GONE);
      }else{
        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
        convertView.setVisibility(View.VISIBLE);
      }
      // Result codes: 0 reset (blue), 2 passed (green), 1 failed (red). A passed case reads name +
      // ":" + the passed string; any other code leaves just "name:".
      switch (curCase.getResult()) {
      case 0:
        tv.setBackgroundColor(Color.BLUE);
        result += getResources().getString(R.string.result_reset);
        break;
      case 2:
        tv.setBackgroundColor(Color.GREEN);
        result += getResources().getString(R.string.result_passed);
        break;
      case 1:
        tv.setBackgroundColor(Color.RED);
        result += getResources().getString(R.string.result_failed);
        break;
      default:
        break;
      }
      tv.setText(curCase.getName() + result);
      return convertView;
    }
  }
  /**
   * List position of the case last opened from the all-cases list; passedit marks that case when a
   * pass arrives in the list state.
   */
  private int mPosition;
  /**
   * OnItemClick (All list 点击显示对应测试项目)
   */
  @Override
  public void onItemClick(AdapterView<?> av, View view, int position, long id) {
    // The list position is used as the engine index, as getItem does. From the list the case
    // starts freely and is remembered in mPosition; in the result state it starts for review.
    if (mCurrentState == STATE_ALL_LIST) {
      switchToMain();
      mPosition = position;
      mEngine.startCaseAtFreedom(position);
    } else if (mCurrentState == STATE_RESULT) {
      switchToMain();
      mEngine.startCaseAtReviews(position);
    }
  }
  
  /**
   * Start time and count for the key-up sequences in onKeyUp; both key groups share them, and time
   * is 0 when no sequence is open.
   */
  private long time=0;
  private int keyPressCount=0;
  /**
   * onConfigurationChanged
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Set  Flag Visible
   */
  @Override
  public void setUiVisible(int visible, int amlGpio) {
    // Only visible == 1 with amlGpio == 0 counts as a pass; every other pair is ignored.
    if (visible==1 && amlGpio==0) {
      passedit();
    }
  }
  
}
