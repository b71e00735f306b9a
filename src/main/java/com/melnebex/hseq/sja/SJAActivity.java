/*
 * Edits one SJA record and the Risk rows that belong to it, then sends the finished report.
 * onCreate wires the form to the sja model and restores saved values and signature images. saveSJA
 * copies the form back into sja and stores it; it runs before SJASubTaskActivity or SignActivity
 * is launched, so the id passed on matches a stored record. Sending runs sendIfComplete, then
 * sendReportToHseqreports, which starts LoadThread or LoadOfflineThread on a worker thread. That
 * thread saves, may post JSON and signature files, and may build a PDF. It then reports to
 * mHandler on the UI thread, which may hand the PDF to a mail chooser through sendMail. The sja,
 * riskList, needSave, isEdit and mProgressDialog fields are shared across these paths.
 */
package com.melnebex.hseq.sja;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.RectangleReadOnly;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.RiskDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.BaseReportActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.free.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

/**
 * The screen relies on sph, getSendType, selectSendType, hideKeyboard and the SEND_TYPE_*
 * constants from BaseReportActivity; none of them is declared in this class.
 */
public class SJAActivity extends BaseReportActivity{
	
	private DragSortListView dslv;
	private RiskDragSortCursorAdapter adapter;
	private Button editButton;
	private Button pushButton;
	ASImageButton addSubTaskButton;
	/**
	 * True while the scrolling form section is shown; each press of pushButton flips it.
	 */
	private boolean isOpen=true;
	/**
	 * True while the risk list is in edit mode. Rows then show remove and drag handles and ignore
	 * taps; RiskListAdapter reads this on every getView.
	 */
	private boolean isEdit=false;
	/**
	 * Set by any touch on a form control. It makes saveSJA store the record even when every text
	 * field is still blank; saveSJA clears it after copying the fields.
	 */
	private boolean needSave=false;
	/**
	 * Created by the send paths and dismissed by mHandler once the worker thread reports back.
	 */
	private AlertDialog mProgressDialog;
	
	private Button sendButton;
	private ScrollView mainSection;
	private SJA sja;
	/**
	 * The Risk rows of this SJA, in the order returned by executeOrderBySort. Positions line up
	 * with the adapter's cursor rows, and RiskListAdapter indexes both with the same position. It
	 * stays null until updateRiskList runs with a positive id.
	 */
	private List<Risk> riskList;
	
	private EditText  editTextDate;
	private EditText  editTextName;
	private EditText  editTextParti;
	private EditText  editTextProjectName;
	private EditText  editTextLocation;
	private EditText  editTextMaintask;
	private EditText  editTextConclusion;
	private TextView  tv_site, tv_building;
	private Spinner  spinner_site, spinner_building;
	
	private RadioGroup radioGroup;
	private RadioButton radioButtonYes;
	private RadioButton radioButtonNo;
	
	private TextView dateTV;
	private TextView nameTV;
	private TextView projectNameTV;
	private TextView locationTV;
	private TextView mainTaskTV;
	private TextView isTotalTV;
	private TextView conclusionTV;
	private TextView signatureTV;
	
	private ImageView signatureView1;
	private ImageView signatureView2;
	private ImageButton removeSign1;
	private ImageButton removeSign2;
	private ImageButton addSign1;
	private ImageButton addSign2;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the returning screens apart
	 * by these values.
	 */
	public final static int SIGNATURE1 = 1;
	public final static int SIGNATURE2 = 2;
	public static final int ADD_OR_UPDATE_SUBTASKLIST = 3;
	private final int GET_LARGETEXT_PARTI = 11;
	private final int GET_LARGETEXT_CONCLUSION = 12;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// A SJA passed in the intent extras means an existing report is reopened; without one, a
		// new SJA is created further down, after all views are wired.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sja_activity);
		
		if (getIntent().getExtras()!=null&&getIntent().getExtras().get("sja")!=null)
		{
			sja =  (SJA)getIntent().getExtras().get("sja");
			// The extra arrives as a deserialized copy, and its transient flag is cleared before
			// any save.
			sja.setTransient(false);
		}
		
		mainSection = findViewById(R.id.scroll);
		
		Button backBTN= findViewById(R.id.buttonBack);
		
		backBTN.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Saving first keeps edits when the user leaves through the on-screen back button.
				saveSJA();
				finish();
			}
		});
		
		
		pushButton = findViewById(R.id.buttonPush);
		pushButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Collapses or expands the form. When collapsed, the button is pinned below the
				// Top view; when expanded, it is centred vertically. The new background is picked
				// from the state before the flip.
				RelativeLayout.LayoutParams lp =
					    new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				
				if (isOpen)
				{
					pushButton.setBackgroundResource(R.drawable.push_down);
					mainSection.setVisibility(View.GONE);
					lp.addRule(RelativeLayout.BELOW, R.id.Top);
					pushButton.setLayoutParams(lp);
				}
				else
				{	
					pushButton.setBackgroundResource(R.drawable.push_up);
					mainSection.setVisibility(View.VISIBLE);
					lp.addRule(RelativeLayout.CENTER_VERTICAL);
					pushButton.setLayoutParams(lp);
				}
				isOpen^=true;
				
			}
		});
		
		addSubTaskButton = findViewById(R.id.buttonAddSubTask);
		addSubTaskButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// needSave is forced so saveSJA stores even an untouched new report. The record
				// then has an id before SJASubTaskActivity receives it as "pid".
				needSave=true;
				saveSJA();
				Intent intent=new Intent(SJAActivity.this,SJASubTaskActivity.class);
				intent.putExtra("pid", sja.getId());
				// The next sort position is one past the current list. For example, three risks
				// give 4, and a list that was never loaded gives 1.
				intent.putExtra("sort", riskList==null?1:riskList.size()+1);
				intent.putExtra("date", editTextDate.getText().toString());
				intent.putExtra("mainTask", editTextMaintask.getText().toString());
				startActivityForResult(intent,ADD_OR_UPDATE_SUBTASKLIST);
			}
		});
		
		editButton = findViewById(R.id.buttonEdit);
		editButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				 // The label names the action of the next press, so "Done" shows while editing.
				 // The list redraws after this handler returns, so rows already see the flipped
				 // isEdit.
				 if (isEdit)
				 	editButton.setText(R.string.Edit);
				 else
					 editButton.setText(R.string.Done);

				 if (adapter!=null)
					 adapter.notifyDataSetChanged();
				 isEdit^=true;
			}
		});
		
		editTextDate = findViewById(R.id.editTextDate);
		// Input type TYPE_NULL keeps the soft keyboard away. The date is set only through the picker
		// dialog.
		editTextDate.setInputType(InputType.TYPE_NULL);
		editTextDate.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				showDateDialog(editTextDate);
				needSave=true;

			}

		});
		
		editTextName = findViewById(R.id.editTextNameOfPerson);
		// Taps only mark the record dirty; the text itself is read later by saveSJA.
		editTextName.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				needSave=true;
			}
		});
		
		editTextParti = findViewById(R.id.editTextPartiSJA);
		// While a finger is down, the parent scroll view is kept from taking the gesture, so the
		// multi-line field can scroll its own text. The lock is released on ACTION_UP. The caret
		// is moved to the end of the text, and returning false lets the click listener still fire.
		editTextParti.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				
				if (v.getId()==R.id.editTextPartiSJA)
				{
					Selection.setSelection(editTextParti.getText(), editTextParti.getText().length());
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK)
					{
						case MotionEvent.ACTION_UP:
							v.getParent().requestDisallowInterceptTouchEvent(false);
							break;
					}
				}
				return false;
			}
		});
		
		
		// Long text is edited in LargeTextActivity; onActivityResult writes the returned "value"
		// back under GET_LARGETEXT_PARTI.
		editTextParti.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(SJAActivity.this,LargeTextActivity.class);
				intent.putExtra("title", getResources().getString(R.string.PartiSJA));
				intent.putExtra("value", editTextParti.getText().toString());
				startActivityForResult(intent,GET_LARGETEXT_PARTI);
				needSave=true;
			}
		});
		
		editTextProjectName = findViewById(R.id.editTextProjectName);
		editTextProjectName.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				needSave=true;
			}
		});
		
		editTextLocation = findViewById(R.id.editTextLocation);
		editTextLocation.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				needSave=true;
			}
		});
		
		editTextMaintask = findViewById(R.id.editTextMainTask);
		editTextMaintask.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				needSave=true;
			}
		});
		editTextConclusion = findViewById(R.id.editTextConclusion);
		// Uses the same scroll-lock and caret handling as the participants field.
		editTextConclusion.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				
				if (v.getId()==R.id.editTextConclusion)
				{
					Selection.setSelection(editTextConclusion.getText(), editTextConclusion.getText().length());
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK)
					{
						case MotionEvent.ACTION_UP:
							v.getParent().requestDisallowInterceptTouchEvent(false);
							break;
					}
				}
				return false;
			}
		});
		
		
		// Opens the same large-text editor; the result comes back under GET_LARGETEXT_CONCLUSION.
		editTextConclusion.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(SJAActivity.this,LargeTextActivity.class);
				intent.putExtra("title", getResources().getString(R.string.Conclusion));
				intent.putExtra("value", editTextConclusion.getText().toString());
				startActivityForResult(intent,GET_LARGETEXT_CONCLUSION);
				needSave=true;
			}
		});

		radioGroup= findViewById(R.id.RadioGroupIsTotal);
		// Yes is stored as isTotal 1 and No as 2. sendIfComplete accepts any value above 0 as
		// answered.
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				needSave=true;
				switch(checkedId) {

					case R.id.YesRadioButton:
						sja.setIsTotal(1);
						break;
					case R.id.NoRadioButton:
						sja.setIsTotal(2);
						break;
					default:
						break;
				}
			}
		});
		// These buttons are fetched after the group listener is attached. Restoring a checked
		// state further down fires that listener, which sets needSave and writes isTotal again.
		radioButtonYes= findViewById(R.id.YesRadioButton);
		radioButtonNo= findViewById(R.id.NoRadioButton);

		dateTV = findViewById(R.id.tvDate);
		nameTV = findViewById(R.id.tvNameOfPerson);
		projectNameTV = findViewById(R.id.tvProjectName);
		locationTV = findViewById(R.id.tvLocation);
		mainTaskTV = findViewById(R.id.tvMainTask);
		isTotalTV = findViewById(R.id.tvIsTotal);
		conclusionTV = findViewById(R.id.tvConclusion);
		signatureTV = findViewById(R.id.tvSJASignatrue);

		signatureView1= findViewById(R.id.signature1);
		signatureView1.setDrawingCacheEnabled(true);
		signatureView2= findViewById(R.id.signature2);
		signatureView2.setDrawingCacheEnabled(true);
		// Sizes the two signature views from the screen width before any image is placed in them.
		setSignsSize();
		removeSign1 = findViewById(R.id.buttonClear1);
		removeSign2 = findViewById(R.id.buttonClear2);
		addSign1 = findViewById(R.id.buttonAdd1);
		addSign2 = findViewById(R.id.buttonAdd2);
		// Clearing a signature empties the view and the file name on sja; the change reaches
		// storage at the next saveSJA.
		removeSign1.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				needSave = true;
				signatureView1.setImageBitmap(null);
				sja.setSignature1(null);
			}
		});
		
		removeSign2.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				needSave = true;
				signatureView2.setImageBitmap(null);
				sja.setSignature2(null);
			}
		});
		addSign1.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The record is saved first so sja has its id. The image name handed to
				// SignActivity contains that id; for example, id 7 gives "sja1_7.jpg".
				// onActivityResult rebuilds the same name when the result is OK.
				needSave = true;
				saveSJA();
				Intent intent = new Intent(SJAActivity.this,SignActivity.class);
				intent.putExtra("signatureName", "sja1_"+sja.getId()+".jpg");
				startActivityForResult(intent,SIGNATURE1);
			}
		});
		
		addSign2.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				needSave=true;
				saveSJA();
				Intent intent = new Intent(SJAActivity.this,SignActivity.class);
				intent.putExtra("signatureName", "sja2_"+sja.getId()+".jpg");
				startActivityForResult(intent,SIGNATURE2);
			}
		});

		hideKeyboard();
		
		if (sja==null)
		{
			sja =  new SJA();
			// The user's first and last name come from the stored settings.
			String firstName = sph.getValue(SharedPreferencesHelper.SETTING1);
			String lastName = sph.getValue(SharedPreferencesHelper.SETTING2);
			// A new report takes its name from the stored first and last name joined by a space.
			sja.setName(firstName+" "+lastName);
			editTextName.setText(sja.getName());
			SimpleDateFormat simpleDateFormat;
    		// The new report is dated today, in MM/dd/yyyy or dd.MM.yyyy form depending on
    		// AppConfiguration.USA_DATEFORMAT.
    		if (AppConfiguration.USA_DATEFORMAT)
    			simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
    		else
    			simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
			
			editTextDate.setText(simpleDateFormat.format(new Date()));
		}
		else
		{
			editTextDate.setText(sja.getDate());
			editTextName.setText(sja.getName());
			editTextParti.setText(sja.getParti());
			editTextProjectName.setText(sja.getProjectName());
			editTextLocation.setText(sja.getLocation());
			editTextMaintask.setText(sja.getMainTask());
			editTextConclusion.setText(sja.getConclusion());
			// An isTotal of 1 checks Yes and 2 checks No; any other value leaves both unchecked.
			if (sja.getIsTotal()==1)
			{
				radioButtonYes.setChecked(true);
				radioButtonNo.setChecked(false);
			}
			else if(sja.getIsTotal()==2)
			{
				radioButtonYes.setChecked(false);
				radioButtonNo.setChecked(true);
			}
			// Signatures are stored as file names relative to the app files path. Each file is
			// read and decoded here. On failure the message is only logged and the view stays
			// empty.
			String filesPath=CommonUtil.getFilesPath(this);
			
			if (sja.getSignature1()!=null&&sja.getSignature1().length()>0)
			{
				String path = filesPath + sja.getSignature1();
				File file = new File(path);
				URL fileUrl = null;
				try
				{
					fileUrl = file.toURL();
					InputStream is = fileUrl.openStream();
					Bitmap signatureBitmap = BitmapFactory.decodeStream(is);
					is.close();
					signatureView1.setImageBitmap(signatureBitmap);
				}
				catch(Exception e)
				{
					Log.d("getBitmap", e.getMessage());
				}
				
	    	}
			
			if (sja.getSignature2()!=null&&sja.getSignature2().length()>0)
			{
				String path = filesPath + sja.getSignature2();
				File file = new File(path);
				URL fileUrl = null;
				try
				{
					fileUrl = file.toURL();
					InputStream is = fileUrl.openStream();
					Bitmap signatureBitmap = BitmapFactory.decodeStream(is);
					is.close();
					signatureView2.setImageBitmap(signatureBitmap);
				}
				catch(Exception e)
				{
					Log.d("getBitmap", e.getMessage());
				}
				
	    	}
		}
		sendButton = findViewById(R.id.buttonSend);
		sendButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// All checks and the send itself start in sendIfComplete.
				sendIfComplete();
			}
		});
		
		
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads the list on every return to the screen. This covers SJASubTaskActivity opened
		// from a row tap, which is started without asking for a result.
		updateRiskList();
	}
	
	/**
	 * Rebuilds the adapter and the cursor from storage each time. A record without a positive id
	 * has no risks yet, so the method returns early and leaves riskList as it was.
	 */
	private void updateRiskList()
	{
		if (sja.getId()<=0)
			return;
		String[] from = new String[] {"subtask","desc","whichActions","riskValue","newRiskValue"};
		int[] to = new int[]{R.id.title, R.id.subtitle, R.id.risk1, R.id.risk2};
		adapter = new RiskListAdapter(this, R.layout.list_risk_item_click, null, from, to,0);

		dslv = findViewById(android.R.id.list);
		dslv.setAdapter(adapter);
		
		// The cursor has an "_id" column because Android's CursorAdapter needs one. The rows
		// follow riskList order, so cursor and list positions match.
		MatrixCursor cursor = new MatrixCursor( new String[]{"_id","subtask","desc","whichActions","riskValue","newRiskValue"} );
		riskList=Entity.query(Risk.class).executeOrderBySort(sja.getId());
		for(Risk risk : riskList){
			cursor.newRow().add(risk.getId()).add(risk.getSubtask()).add(risk.getDesc()).add(risk.getWhichActions())
			.add(risk.getRiskValue()).add(risk.getNewRiskValue());
		}
		adapter.changeCursor(cursor);
	}
	
	/**
	 * Asks whether the report should be kept for upload later. Cancel does nothing; OK runs the
	 * offline path in loadOfflineProgress.
	 */
	private void offline()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		
		String title = getResources().getString(R.string.offline_upload_title);
		String message = getResources().getString(R.string.offline_upload_message);
		String okStr = getResources().getString(R.string.OK);
		String cancelStr = getResources().getString(R.string.Cancel);
		builder.setTitle(title)
			.setMessage(message)
			.setNegativeButton(cancelStr, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					
				}
			})
			.setPositiveButton(okStr, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					loadOfflineProgress();
				}
			});
		AlertDialog offlineDialog=builder.create();
		offlineDialog.show();
	}
	
	/**
	 * The progress dialog is shown before the worker starts, and mHandler dismisses it whatever
	 * the outcome.
	 */
	private void loadOfflineProgress()
	{
		mProgressDialog = CommonUtil.loadProgressDialog(this,"");
		mProgressDialog.show();
		new Thread(new LoadOfflineThread()).start();
	}
	
	// what == 1: sent online, what == 2: stored for offline upload, what == 0: failed
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			
			// The dialog is dismissed first, so later dialogs are not stacked under the spinner.
			mProgressDialog.dismiss();
			if(msg.what == 1)
			{
				// An upload flag of 1 is stored for a report that reached the server. With email
				// disabled, the user confirms a success dialog and the screen closes; otherwise
				// the mail chooser opens.
				sja.setUpload(1);
				saveSJA();
				if (!AppConfiguration.EMAIL_ENABLED)
				{
					AlertDialog.Builder builder=new AlertDialog.Builder(SJAActivity.this);
					builder.setTitle(R.string.successToDatabase)
							.setCancelable(false)
						   .setPositiveButton(R.string.OK,new DialogInterface.OnClickListener()
						   {
						       public void onClick(DialogInterface dialog,int which)
						       {
						    	   finish();
						       }
						   });
					builder.create().show();
				}
				else {
					sendMail();
				}
			}else if (msg.what == 2){
				// An upload flag of 0 is stored for a report kept for later upload. Mail is
				// offered only for the send types whose worker built the PDF.
				sja.setUpload(0);
				saveSJA();
				
				if (getSendType()==SEND_TYPE_MAIL||getSendType()==SEND_TYPE_WEBMAIL)
					sendMail(); 
				else
					finish();
				
			}else {
				new AlertDialog.Builder(SJAActivity.this).setTitle(R.string.failToDatabase)
						.setNegativeButton(R.string.OK, null).show();
			}
			
		}
	};

	/**
	 * Sending needs non-blank date, name, main task, conclusion, project and location fields, an
	 * answered isTotal, a first signature, and every risk finished. Every failing case shows the
	 * same toast, filled with "*". When all checks pass, selectSendType takes over.
	 */
	private void sendIfComplete()
	{
		if (editTextDate.getText().toString()!=null&&editTextDate.getText().toString().trim().length()!=0&&
                editTextName.getText().toString()!=null&&editTextName.getText().toString().trim().length()!=0&&
                editTextMaintask.getText().toString()!=null&&editTextMaintask.getText().toString().trim().length()!=0&&
                editTextConclusion.getText().toString()!=null&&editTextConclusion.getText().toString().trim().length()!=0&&
                editTextProjectName.getText().toString()!=null&&editTextProjectName.getText().toString().trim().length()!=0&&
                editTextLocation.getText().toString()!=null&&editTextLocation.getText().toString().trim().length()!=0)
		{
			if (sja.getIsTotal()>0&&sja.getSignature1()!=null&&!sja.getSignature1().equals(""))
			{
				for (Risk risk : riskList) {
					if (!risk.isFinished()) {
						Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
						return;
					}
				}
				selectSendType();
			}
			else
			{
				Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
		}
		
	}
	
	@Override
	public void sendReportToHseqreports(){


		if (!CommonUtil.isConnecting(this)&&AppConfiguration.SEND_TO_DB&&AppConfiguration.SYNC)
		{
			offline();
			return;
		}

		if (!CommonUtil.isConnecting(this)&&AppConfiguration.SEND_TO_DB)
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(SJAActivity.this);

			builder.setTitle(R.string.failToDatabase)
					.setMessage(R.string.noInternet)
			   .setNegativeButton("OK",new DialogInterface.OnClickListener()
			   {
			       public void onClick(DialogInterface dialog,int which)
			       {

			       }
			   });
			builder.show();
			return;
		}
		String text = getResources().getString(R.string.send);
		if (AppConfiguration.SEND_TO_DB)
		{
			text = getResources().getString(R.string.sentingToDatabase);
		}
		mProgressDialog = CommonUtil.loadProgressDialog(this,text);
		mProgressDialog.show();
		new Thread(new LoadThread()).start();

	}

	/**
	 * Runs away from the UI thread. It saves, posts to the server if enabled, then builds the PDF
	 * for mail send types. Any exception becomes what 0; success becomes what 1.
	 */
	private class LoadThread implements Runnable
	{
		public void run()
		{
			Message msg = new Message();
			try
			{
     			saveSJA();
				if (AppConfiguration.SEND_TO_DB)
				{
    				sendData();
				}
				// The PDF is generated only for the send types that mail it.
				if (getSendType()==SEND_TYPE_MAIL||getSendType()==SEND_TYPE_WEBMAIL)
					generatePDF(); 
				msg.what=1;
			}
			catch(Exception e)
			{
				msg.what=0;
			}
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * The offline path skips the server and reports what 2, so mHandler stores the upload flag as
	 * 0.
	 */
	private class LoadOfflineThread implements Runnable
	{
		public void run()
		{
			Message msg = new Message();
			try
			{
     			saveSJA();
				
				if (getSendType()==SEND_TYPE_MAIL||getSendType()==SEND_TYPE_WEBMAIL)
					generatePDF(); 
				msg.what=2;
			}
			catch(Exception e)
			{
				msg.what=0;
			}
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Posts the report as JSON, reads the new server id from the reply, then uploads each
	 * signature file under that id.
	 */
	private void sendData() throws Exception
	{
		try
    	{
			HttpsURLConnectionHelper httpHelper = new HttpsURLConnectionHelper();
			
			String submitData=httpHelper.getPostData(AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=add_sja", HSEQReportsUtils.getSJAJson(sja, SJAActivity.this));
			Log.d("submit", submitData);
				
			// the server answers with the new id after the last ':'
			int id = -1;
			// For a reply such as {"id":42}, the substring runs from after the last ':' up to the
			// final character, which gives "42". A reply without "id" leaves the id at -1. A text
			// that does not parse throws, and the error reaches the caller wrapped.
			if (submitData!=null&&submitData.contains("id"))
			{
				String strID = submitData.substring(submitData.lastIndexOf(":")+1,submitData.length()-1);
				id = Integer.parseInt(strID);
			}
				
			// The && operators bind tighter than ||, so uploads start when either signature has a
			// file name.
			if (sja.getSignature1()!=null&&sja.getSignature1().length()>0||sja.getSignature2()!=null&&sja.getSignature2().length()>0)
			{
				// Both uploads share these form fields, and each file is named from the server id;
				// for example, id 42 gives "sja_42_sign1.jpg" and "sja_42_sign2.jpg".
				List<String[]> params = new ArrayList<String[]>();
				params.add(new String[]{"uid", AppConfiguration.UID});
				params.add(new String[]{"id", id+""});
				params.add(new String[]{"report", "sja"});
				params.add(new String[]{"sub_report", "sign"});
				
				 String filesPath=CommonUtil.getFilesPath(this);
				try
				{
					if (sja.getSignature1()!=null&&sja.getSignature1().length()>0)
					{
						//upload signature1
						String fileName = "sja_"+id+"_sign1.jpg";
						String path = filesPath + sja.getSignature1();
						InputStream fis = new FileInputStream(new File(path));
						byte[] fileData = CommonUtil.inputStream2Byte(fis);
						HttpsURLConnectionHelper httpHelper2 = new HttpsURLConnectionHelper();
						String uploadData = httpHelper2.uploadFile(fileData, fileName, params, "filename");
						Log.d("submit", uploadData);
					}
					
					if (sja.getSignature2()!=null&&sja.getSignature2().length()>0)
					{
						//upload signature2
						String fileName = "sja_"+id+"_sign2.jpg";
						String path = filesPath + sja.getSignature2();
						InputStream fis = new FileInputStream(new File(path));
						byte[] fileData = CommonUtil.inputStream2Byte(fis);
						HttpsURLConnectionHelper httpHelper2 = new HttpsURLConnectionHelper();
						String uploadData = httpHelper2.uploadFile(fileData, fileName, params, "filename");
						Log.d("submit", uploadData);
					}
					
				}
				catch(Exception e)
				{
					Log.d("upload picture", e.getMessage());
					throw e;
				}
			}
			
    	}
    	catch(Exception e1)
    	{
    		// Any failure in posting the report or a signature is wrapped and rethrown so LoadThread
    		// reports what 0.
    		throw new Exception(e1);
    	}
		
	}
	
	
	/**
	 * Builds a multi-attachment send intent with the generated PDF from getFileName. Recipients
	 * come from SETTING6; a value such as "x;y" is split into two addresses. The screen closes
	 * right after the chooser is started.
	 */
	private void sendMail(){
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/plain");

        String subject = getResources().getString(R.string.subject_custom).replace("«APP NAME»", AppConfiguration.APP_NAME);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		String toEmail = sph.getValue(SharedPreferencesHelper.SETTING6);
		if (toEmail!=null&&toEmail.length()>0)
		{
			if (toEmail.indexOf(";")>-1)
				emailIntent.putExtra(Intent.EXTRA_EMAIL, toEmail.split(";"));
			else
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
		}
		emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailBody());

		File file=new File(getFileName());
		Log.d("file", file.getAbsolutePath());
		ArrayList<Uri> uris=new ArrayList<Uri>();
		Uri uri = FileUtils.getUriForFile(this, file);
	      uris.add(uri);

	    if(uris.size()>0){
	        emailIntent.putExtra(Intent.EXTRA_STREAM,uris);
	    }

		startActivity(Intent.createChooser(emailIntent, "Email:"));
		finish();
	}

   
    /**
     * Produces the plain-text mail body. The date is read from the field and the rest from sja,
     * which saveSJA filled in on the worker thread. An isTotal of 2 prints No, and any other value
     * prints Yes.
     */
    private String getEmailBody()
    {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append(getResources().getString(R.string.mailHead)).append("\n\n");
    	sb.append(getResources().getString(R.string.SJATitle)).append("\n");
    	sb.append(getResources().getString(R.string.Date)).append(" : ").append(editTextDate.getText().toString()).append("\n");
    	sb.append(getResources().getString(R.string.NameOfPerson)).append(" : ").append(sja.getName()).append("\n");
    	sb.append(getResources().getString(R.string.ProjectName)).append(" : ").append(sja.getProjectName()).append("\n");
    	sb.append(getResources().getString(R.string.IsTotal)).append(" : ").append(sja.isTotal==2?getResources().getString(R.string.No):getResources().getString(R.string.Yes)).append("\n");
    	sb.append(getResources().getString(R.string.Conclusion)).append(" : ").append(sja.getConclusion()).append("\n\n");
    	sb.append(getResources().getString(R.string.pdf9).replace("«APP NAME»", AppConfiguration.APP_NAME));

    	return sb.toString();
    }
    
    /**
     * Large-text results write the returned value into their field and return early. Signature
     * results rebuild the file name from the current id; it matches the one given to SignActivity
     * because the record was saved before launch. A subtask result reloads the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		String filesPath=CommonUtil.getFilesPath(this);
		if (requestCode==GET_LARGETEXT_PARTI&&resultCode==RESULT_OK)
		{
			editTextParti.setText(data.getExtras().get("value").toString());
			return;
		}
		else if (requestCode==GET_LARGETEXT_CONCLUSION&&resultCode==RESULT_OK)
		{
			editTextConclusion.setText(data.getExtras().get("value").toString());
			return;
		}
		else if (requestCode==SIGNATURE1)
		{
			if (resultCode==RESULT_OK)
			{
				sja.setSignature1("sja1_"+sja.getId()+".jpg");
				String path = filesPath + sja.getSignature1();
				File file = new File(path);
				URL fileUrl = null;
				try
				{
					fileUrl = file.toURL();
					InputStream is = fileUrl.openStream();
					Bitmap signatureBitmap = BitmapFactory.decodeStream(is);
					is.close();
					signatureView1.setImageBitmap(signatureBitmap);
				}
				catch(Exception e)
				{
					Log.d("getBitmap", e.getMessage());
				}
			}
		}
		else if (requestCode==SIGNATURE2)
		{
			if (resultCode==RESULT_OK)
			{
				sja.setSignature2("sja2_"+sja.getId()+".jpg");
				String path = filesPath + sja.getSignature2();
				File file = new File(path);
				URL fileUrl = null;
				try
				{
					fileUrl = file.toURL();
					InputStream is = fileUrl.openStream();
					Bitmap signatureBitmap = BitmapFactory.decodeStream(is);
					is.close();
					signatureView2.setImageBitmap(signatureBitmap);
				}
				catch(Exception e)
				{
					Log.d("getBitmap", e.getMessage());
				}
			}
		}
		else if (requestCode==ADD_OR_UPDATE_SUBTASKLIST)
		{
			if (resultCode==RESULT_OK)
			{
				updateRiskList();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * The picker always opens at today's date, not at the date shown in the field. The chosen date
     * is formatted by Utils.formatDate for the stored language, which falls back to "no" when none
     * is set.
     */
    private void showDateDialog(final EditText editText) {
        int mYear, mMonth, mDay;
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {

                        String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
                        if (language == null || language.length() < 1) {
                            language = "no";
                        }
                        String monthName = Utils.months[monthOfYear];
                        monthName.substring(0, monthName.length() - 1);

                        // DatePicker months are 0-based like Calendar.MONTH, so monthOfYear can be
                        // set directly. The time of day stays at the current time and does not
                        // affect the formatted date.
                        Calendar calendar=Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        Date date = calendar.getTime();

                        String dateText = Utils.formatDate(language, date);

                        editText.setText(dateText);
                    }
                }, mYear, mMonth, mDay
        );
        dpd.show();
    }
    
    
    /**
     * Each signature box is the screen width minus 16 pixels wide and a third of that high. On a
     * 1080-pixel screen that gives 1064 by 354, after integer division. Each box sits below its
     * clear button.
     */
    private void setSignsSize()
	{
		int width = getResources().getDisplayMetrics().widthPixels;
		width = width-16;
		int height = width/3;
    	RelativeLayout.LayoutParams lp =
			    new RelativeLayout.LayoutParams(width, height);
		lp.addRule(RelativeLayout.BELOW,R.id.buttonClear1);
		signatureView1.setLayoutParams(lp);
		
		RelativeLayout.LayoutParams lp2 =
			    new RelativeLayout.LayoutParams(width, height);
		lp2.addRule(RelativeLayout.BELOW,R.id.buttonClear2);
		signatureView2.setLayoutParams(lp2);
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){   
			 
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			}
		
		// The screen width changes on rotation, so the boxes are sized again.
		setSignsSize();
	}
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
		switch(keyCode) 
		{  
			case KeyEvent.KEYCODE_BACK:  
				// The save runs only on the first key event, not on auto-repeats of a held key;
				// super then handles back as usual.
				if(event.getRepeatCount() == 0)  
				{
					saveSJA();
				}
				return super.onKeyDown(keyCode, event);  
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Returns -2 without saving for a new record (id 0) whose five free-text fields are empty and
	 * that was never marked dirty. The date and name are not checked; both are prefilled for new
	 * reports. Otherwise all fields are copied and the completion flag is recomputed. The value
	 * from sja.save() is returned. It is called from both the UI thread and the send threads.
	 */
	private int saveSJA()
	{
		if (editTextParti.getText().toString().length()==0&&editTextProjectName.getText().toString().length()==0
    			&&editTextLocation.getText().toString().length()==0
    			&&editTextMaintask.getText().toString().length()==0
    			&&editTextConclusion.getText().toString().length()==0
    			&&sja.getId()==0&&!needSave)
    		return -2;
		needSave=false;
		sja.setDate(editTextDate.getText().toString());
		sja.setName(editTextName.getText().toString());
		sja.setParti(editTextParti.getText().toString());
		sja.setProjectName(editTextProjectName.getText().toString());
		sja.setLocation(editTextLocation.getText().toString());
		sja.setMainTask(editTextMaintask.getText().toString());
		sja.setConclusion(editTextConclusion.getText().toString());
		sja.setComplete(sja.isCompleted()?1:0);
		return sja.save();
	}
	
	/**
	 * The PDF lives in an "HSEQ Report" folder under the files path, which is created when it is
	 * absent. It is named after the filtered project name plus " sja.pdf", so reports with the
	 * same project name write to the same file.
	 */
	private String getFileName()
	{
		String path = CommonUtil.getFilesPath(this)+"/HSEQ Report/";
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
		
		String projectName = editTextProjectName.getText().toString();
		projectName=CommonUtil.filenameFilter(projectName);
		String fileName = path+projectName+" sja.pdf";
		return fileName;
	}
	
	/**
	 * Padding in points, applied to almost every PDF cell.
	 */
	private static int CELL_PADDING_WIDTH = 9;
	
	/**
	 * Times Roman 12 is the base; the other fonts reuse its family and bold or normal style at
	 * other sizes.
	 */
	private static final Font baseFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.NORMAL);
	private static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);
	static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22, baseBoldFont.getStyle());
	static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16, baseBoldFont.getStyle());
	static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
	static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
	static final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
	static final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
	static final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());

	/**
	 * Lays out the PDF in this order: title and logo, header fields, risks, total and conclusion,
	 * signatures, footer. With SJA_PRINT_LANDVIEW the page is 842 by 595 points, A4 turned
	 * sideways, and the risks form one wide table; otherwise each risk gets its own block.
	 * DocumentException and IOException are rethrown unchecked, so the worker thread reports what
	 * 0. The document is closed in every case.
	 */
	private void generatePDF()
	{
		Rectangle pageSize = PageSize.A4;

		Document document=new Document(pageSize);

		if (AppConfiguration.SJA_PRINT_LANDVIEW) {
			RectangleReadOnly rect = new RectangleReadOnly(842, 595);
			document = new Document(rect);
		}

		try
		{
			String filename = getFileName();
			PdfWriter writer = PdfWriter.getInstance(document,new FileOutputStream(filename));
			
			writer.setPageEvent(new PageNumberEvent());

			// The counter lives on the activity and PageNumberEvent advances it, so it is reset
			// before each new PDF.
			pageNumberForPDF = 1;

			document.open();
			// Tables use the width between the margins. With iText's default 36-point margins, A4
			// portrait gives 595 - 72 = 523 points.
			float tableWidth = document.getPageSize().getWidth() - (document.leftMargin() + document.rightMargin());
			
	        // Relative widths 25 to 7 give the title about 78% of the row and the logo the rest.
	        PdfPTable titleTable = new PdfPTable(new float[] {25,7});
	        titleTable.setTotalWidth(tableWidth);
	        titleTable.setLockedWidth(true);
	        Phrase titlePhrase = new Phrase(getResources().getString(R.string.SJATitle), boldFont22) ;
	        PdfPCell titleCell = new PdfPCell(titlePhrase);
	        titleCell.setBorder(Rectangle.NO_BORDER);
	        titleCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
	        titleTable.addCell(titleCell);
	        Image image;
	        try
	        {
	        	// Any failure to load the logo from the settings falls back to the bundled logo
	        	// drawable.
	        	image = Image.getInstance(sph.getSettingLogo());
	        }
	        catch(Exception e)
	        {
	        	ByteArrayOutputStream os = getImageStream(getResources(),R.drawable.logo300_normal);
				image=Image.getInstance(os.toByteArray());
	        }
            PdfPCell imageCell = new PdfPCell(image,true);
            imageCell.setPadding(CELL_PADDING_WIDTH);
            imageCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            imageCell.setBorder(Rectangle.NO_BORDER);
            titleTable.addCell(imageCell);
            
            document.add(titleTable);
            
            PdfPTable topTable = new PdfPTable(2);
            topTable.setTotalWidth(tableWidth);
            topTable.setLockedWidth(true); 
            Phrase dateP = new Phrase() ;
			dateP.add(new Chunk(getResources().getString(R.string.Date)+" : ", boldFont10));
			dateP.add(new Chunk(sja.getDate(), font10));
			PdfPCell dateCell = new PdfPCell(dateP);
			dateCell.setPadding(CELL_PADDING_WIDTH);
			topTable.addCell(dateCell);
			
			Phrase companyP = new Phrase() ;
			companyP.add(new Chunk(getResources().getString(R.string.Company)+" : ", boldFont10));
			String company = sph.getValue(SharedPreferencesHelper.SETTING3);
			companyP.add(new Chunk(company, font10));
			PdfPCell companyCell = new PdfPCell(companyP);
			companyCell.setPadding(CELL_PADDING_WIDTH);
			topTable.addCell(companyCell);
			
			Phrase nameOfPersonP = new Phrase() ;
			nameOfPersonP.add(new Chunk(getResources().getString(R.string.NameOfPerson)+" : ", boldFont10));
			nameOfPersonP.add(new Chunk(sja.getName(), font10));
			PdfPCell nameOfPersonCell = new PdfPCell(nameOfPersonP);
			nameOfPersonCell.setColspan(2);
			nameOfPersonCell.setPadding(CELL_PADDING_WIDTH);
			topTable.addCell(nameOfPersonCell);
			
			Phrase partiP = new Phrase() ;
			partiP.add(new Chunk(getResources().getString(R.string.PartiSJA)+" : ", boldFont10));
			// A null participants text becomes an empty chunk.
			String parti = sja.getParti()!=null?sja.getParti():"";
			partiP.add(new Chunk(parti, font10));
			PdfPCell partiCell = new PdfPCell(partiP);
			partiCell.setColspan(2);
			partiCell.setPadding(CELL_PADDING_WIDTH);
			topTable.addCell(partiCell);

			// Site and building cells are added only when both configuration flags are on.
			if (AppConfiguration.CHECK_SJAIA_ENABLED) {
				if (AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
					Phrase siteP = new Phrase();
					String strSite = tv_site.getText().toString();
					siteP.add(new Chunk(strSite + " : ", boldFont10));
					String site = spinner_site.getSelectedItem().toString();
					siteP.add(new Chunk(site, font10));
					PdfPCell siteCell = new PdfPCell(siteP);
					siteCell.setPadding(CELL_PADDING_WIDTH);
					topTable.addCell(siteCell);

					Phrase building = new Phrase();
					String strBuilding = tv_building.getText().toString();
					building.add(new Chunk(strBuilding + " : ", boldFont10));
					String buildingName = spinner_building.getSelectedItem().toString();
					building.add(new Chunk(buildingName, font10));
					PdfPCell buildingCell = new PdfPCell(building);
					buildingCell.setPadding(CELL_PADDING_WIDTH);
					topTable.addCell(buildingCell);
				}
			}
			
			Phrase projectP = new Phrase() ;
			projectP.add(new Chunk(getResources().getString(R.string.ProjectName)+" : ", boldFont10));
			projectP.add(new Chunk(sja.getProjectName(), font10));
			PdfPCell projectCell = new PdfPCell(projectP);
			projectCell.setPadding(CELL_PADDING_WIDTH);
			topTable.addCell(projectCell);
			
			Phrase locationP = new Phrase() ;
			locationP.add(new Chunk(getResources().getString(R.string.Location)+" : ", boldFont10));
			locationP.add(new Chunk(sja.getLocation(), font10));
			PdfPCell locationCell = new PdfPCell(locationP);
			locationCell.setPadding(CELL_PADDING_WIDTH);
			topTable.addCell(locationCell);
			
			Phrase mainTaskP = new Phrase() ;
			mainTaskP.add(new Chunk(getResources().getString(R.string.MainTask)+" : ", boldFont10));
			mainTaskP.add(new Chunk(sja.getMainTask(), font10));
			PdfPCell mainTaskCell = new PdfPCell(mainTaskP);
			mainTaskCell.setColspan(2);
			mainTaskCell.setPadding(CELL_PADDING_WIDTH);
			topTable.addCell(mainTaskCell);
			
			document.add(topTable);
			Paragraph p = new Paragraph("  ");
			document.add(p);

			if (AppConfiguration.SJA_PRINT_LANDVIEW) {
				// landscape: one row per subtask
				PdfPTable subtable = new PdfPTable(11);
				subtable.setTotalWidth(tableWidth);
				subtable.setLockedWidth(true);

				String[] pdfHeader = new String[]{
						getResources().getString(R.string.Subtask),
						getResources().getString(R.string.SubtaskDesc),
						getResources().getString(R.string.RiskVale),
						getResources().getString(R.string.whichActions),
						getResources().getString(R.string.sja_subsection_responsible),
						getResources().getString(R.string.ActionsPerformed),
						getResources().getString(R.string.NewRiskVale)
				};
				for (int i = 0; i<pdfHeader.length; i++) {
					Phrase phrase = new Phrase();
					phrase.add(new Chunk(pdfHeader[i], boldFont10));
					PdfPCell cell = new PdfPCell(phrase);
					cell.setPadding(CELL_PADDING_WIDTH);
					cell.setVerticalAlignment(Element.ALIGN_LEFT);
					if (i==0||i==1||i==3||i==4)
						cell.setColspan(2);
					subtable.addCell(cell);
				}


				for(int j=0;j<riskList.size();j++){
					Risk risk = riskList.get(j);

					String actionPerformed="";
					// The action-performed column is filled only for risk values 2 and 3. An
					// actionPerformed of 2 prints No, and any other value prints Yes.
					if (risk.getRiskValue()==2||risk.getRiskValue()==3)
						actionPerformed=risk.getActionPerformed()==2?getResources().getString(R.string.No):getResources().getString(R.string.Yes);

					Object[] pdfTable = new Object[]{
							risk.getSubtask(),
							risk.getDesc(),
							risk.getRiskValue(),
							risk.getWhichActions(),
							risk.getAttr1(),
							actionPerformed,
							risk.getNewRiskValue()
					};

					for(int i=0;i<pdfTable.length;i++)
					{
						Phrase riskPhrase1 = new Phrase();
						PdfPCell riskl = null;
						// Columns 2 and 6 hold the risk values, which arrive boxed and are parsed
						// back from text. The values 1, 2 and 3 map to green, yellow and red
						// images scaled to 18 by 18 points; any other value gives an empty cell.
						if (i==2 || i==6) {
							int value = Integer.parseInt(pdfTable[i].toString());
							if (value==1)
							{
								Image image2=Image.getInstance(getImageStream(getResources(),R.drawable.green_selected).toByteArray());
								image2.scaleAbsolute(18, 18);
								riskl = new PdfPCell(image2,false);
							}
							else if (value==2)
							{
								Image image2=Image.getInstance(getImageStream(getResources(),R.drawable.yellow_selected).toByteArray());
								image2.scaleAbsolute(18, 18);
								riskl = new PdfPCell(image2,false);
							}
							else if (value==3)
							{
								Image image2=Image.getInstance(getImageStream(getResources(),R.drawable.red_selected).toByteArray());
								image2.scaleAbsolute(18, 18);
								riskl = new PdfPCell(image2,false);
							}
							else
							{
								riskPhrase1 = new Phrase("");
								riskl = new PdfPCell(riskPhrase1);
							}
							riskl.setVerticalAlignment(Element.ALIGN_MIDDLE);
							riskl.setHorizontalAlignment(Element.ALIGN_CENTER);
							riskl.setPadding(CELL_PADDING_WIDTH);
						} else {
							riskPhrase1.add(new Chunk(pdfTable[i].toString(), font10));
							riskl = new PdfPCell(riskPhrase1);
							riskl.setPadding(CELL_PADDING_WIDTH);
							riskl.setVerticalAlignment(Element.ALIGN_LEFT);
						}
						// Data cells reuse the header spans, so each row also fills all 11
						// columns.
						if (i==0||i==1||i==3||i==4)
							riskl.setColspan(2);
						subtable.addCell(riskl);
					}
				}

				document.add(subtable);
			} else {

				for (int j = 0; j < riskList.size(); j++) {
					Risk risk = riskList.get(j);

					// In portrait, each risk gets its own two-column table: the subtask name on
					// the left and the risk value on the right.
					PdfPTable subtable1 = new PdfPTable(2);
					subtable1.setTotalWidth(tableWidth);
					subtable1.setLockedWidth(true);
					Phrase subtaskP = new Phrase();
					subtaskP.add(new Chunk(getResources().getString(R.string.Subtask) + " : ", boldFont10));
					subtaskP.add(new Chunk(risk.getSubtask(), font10));
					PdfPCell subtaskCell = new PdfPCell(subtaskP);
					subtaskCell.setPadding(CELL_PADDING_WIDTH);
					subtaskCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					subtable1.addCell(subtaskCell);

					// A borderless nested table at half the width places the label in 5 of 10
					// columns, the coloured image in 1, and empty space in 4.
					PdfPTable subtable2 = new PdfPTable(10);
					subtable2.setTotalWidth(tableWidth / 2);
					subtable2.setLockedWidth(true);
					Phrase riskPhrase1 = new Phrase();
					riskPhrase1.add(new Chunk(getResources().getString(R.string.RiskVale) + " : ", boldFont10));
					PdfPCell riskl = new PdfPCell(riskPhrase1);
					riskl.setColspan(5);
					riskl.setPadding(CELL_PADDING_WIDTH);
					riskl.setVerticalAlignment(Element.ALIGN_MIDDLE);
					riskl.setBorder(Rectangle.NO_BORDER);
					subtable2.addCell(riskl);

					PdfPCell riskPic;
					// Maps risk values to images in the same way as the landscape table; any value
					// other than 1 to 3 gives an empty cell.
					switch (risk.getRiskValue()) {
						case 1:
							Image image2 = Image.getInstance(getImageStream(getResources(), R.drawable.green_selected).toByteArray());
							riskPic = new PdfPCell(image2, true);
							break;
						case 2:
							Image image3 = Image.getInstance(getImageStream(getResources(), R.drawable.yellow_selected).toByteArray());
							riskPic = new PdfPCell(image3, true);
							break;
						case 3:
							Image image4 = Image.getInstance(getImageStream(getResources(), R.drawable.red_selected).toByteArray());
							riskPic = new PdfPCell(image4, true);
							break;
						default:
							Phrase riskPhrase = new Phrase("");
							riskPic = new PdfPCell(riskPhrase);
							break;
					}
					riskPic.setBorder(Rectangle.NO_BORDER);
					subtable2.addCell(riskPic);

					Phrase emptyPhrase = new Phrase("");
					PdfPCell emptyCell2 = new PdfPCell(emptyPhrase);
					emptyCell2.setColspan(4);
					emptyCell2.setBorder(Rectangle.NO_BORDER);
					subtable2.addCell(emptyCell2);

					subtable1.addCell(subtable2);

					Phrase descriptionPhrase1 = new Phrase();
					descriptionPhrase1.add(new Chunk(getResources().getString(R.string.SubtaskDesc), boldFont10));
					descriptionPhrase1.add(new Chunk("\n\n"));
					descriptionPhrase1.add(new Chunk(risk.getDesc(), font10));

					PdfPCell descriptioncell = new PdfPCell(descriptionPhrase1);
					descriptioncell.setColspan(2);
					descriptioncell.setPadding(CELL_PADDING_WIDTH);
					subtable1.addCell(descriptioncell);

					// Actions, the responsible person, action performed and the new risk value are
					// printed only for risk values 2 and 3.
					if (risk.getRiskValue() == 2 || risk.getRiskValue() == 3) {
						Phrase actionPhrase = new Phrase();
						actionPhrase.add(new Chunk(getResources().getString(R.string.whichActions), boldFont10));
						actionPhrase.add(new Chunk("\n\n"));
						actionPhrase.add(new Chunk(risk.getWhichActions(), font10));
						PdfPCell actioncell = new PdfPCell(actionPhrase);
						actioncell.setColspan(2);
						actioncell.setPadding(CELL_PADDING_WIDTH);
						subtable1.addCell(actioncell);

						Phrase RespPhrase = new Phrase();
						RespPhrase.add(new Chunk(getString(R.string.sja_subsection_responsible) + ": ", boldFont10));
						RespPhrase.add(new Chunk(risk.attr1, font10));
						PdfPCell respcell = new PdfPCell(RespPhrase);
						respcell.setColspan(2);
						respcell.setPadding(CELL_PADDING_WIDTH);
						subtable1.addCell(respcell);


						Phrase actionPerformedPhrase1 = new Phrase();
						actionPerformedPhrase1.add(new Chunk(getResources().getString(R.string.ActionsPerformed) + " : ", boldFont10));
						String text = risk.getActionPerformed() == 2 ? getResources().getString(R.string.No) : getResources().getString(R.string.Yes);
						actionPerformedPhrase1.add(new Chunk(text, font10));

						PdfPCell actionCell = new PdfPCell(actionPerformedPhrase1);
						actionCell.setPadding(CELL_PADDING_WIDTH);
						actionCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						subtable1.addCell(actionCell);

						PdfPTable subtable3 = new PdfPTable(10);
						subtable3.setTotalWidth(tableWidth / 2);
						subtable3.setLockedWidth(true);
						Phrase newRiskPhrase = new Phrase();
						newRiskPhrase.add(new Chunk(getResources().getString(R.string.NewRiskVale) + " : ", boldFont10));
						PdfPCell newriskl = new PdfPCell(newRiskPhrase);
						newriskl.setColspan(5);
						newriskl.setPadding(CELL_PADDING_WIDTH);
						newriskl.setBorder(Rectangle.NO_BORDER);
						newriskl.setVerticalAlignment(Element.ALIGN_MIDDLE);
						subtable3.addCell(newriskl);

						PdfPCell newriskPic;
						switch (risk.getNewRiskValue()) {
							case 1:
								Image image4 = Image.getInstance(getImageStream(getResources(), R.drawable.green_selected).toByteArray());
								newriskPic = new PdfPCell(image4, true);
								break;
							case 2:
								Image image5 = Image.getInstance(getImageStream(getResources(), R.drawable.yellow_selected).toByteArray());
								newriskPic = new PdfPCell(image5, true);
								break;
							case 3:
								Image image6 = Image.getInstance(getImageStream(getResources(), R.drawable.red_selected).toByteArray());
								newriskPic = new PdfPCell(image6, true);
								break;
							default:
								Phrase newRiskPhrase1 = new Phrase("");
								newriskPic = new PdfPCell(newRiskPhrase1);
								break;
						}

						newriskPic.setBorder(Rectangle.NO_BORDER);
						subtable3.addCell(newriskPic);

						Phrase emptyPhrase1 = new Phrase("");
						PdfPCell emptyCell3 = new PdfPCell(emptyPhrase1);
						emptyCell3.setColspan(4);
						emptyCell3.setBorder(Rectangle.NO_BORDER);
						subtable3.addCell(emptyCell3);

						subtable1.addCell(subtable3);
					}

					document.add(subtable1);
					p = new Paragraph("  ");
					document.add(p);
				}
			}

			document.add(new Paragraph("  "));

		    PdfPTable bottomTable = new PdfPTable(1);
		    bottomTable.setTotalWidth(tableWidth);
		    bottomTable.setLockedWidth(true);
		    
		    Phrase total = new Phrase() ;
			total.add(new Chunk(getResources().getString(R.string.IsTotal)+" : ", boldFont10));
			// This cell prints the literal words No or Yes, not the localized strings used in the
			// mail body.
			String strTotal = sja.getIsTotal()==2?"No":"Yes";
			total.add(new Chunk(strTotal, font10));
			PdfPCell totalCell = new PdfPCell(total);
			totalCell.setPadding(CELL_PADDING_WIDTH);
			bottomTable.addCell(totalCell);
			
			Phrase conclusionP1 = new Phrase();
			conclusionP1.add(new Chunk(getResources().getString(R.string.Conclusion)+" : ", boldFont10));
			conclusionP1.add(new Chunk("\n\n"));
			String conclusion = sja.getConclusion()!=null?sja.getConclusion():"";
			conclusionP1.add(new Chunk(conclusion, font10));
			
			PdfPCell conclusioncell = new PdfPCell(conclusionP1);
			conclusioncell.setPadding(CELL_PADDING_WIDTH);
			bottomTable.addCell(conclusioncell);
			
			document.add(bottomTable);
			
			// Two equal columns hold the signature captions and then the two signature images.
			PdfPTable signatrueTable=new PdfPTable(new float[]{15,15});
			signatrueTable.setTotalWidth(tableWidth);
			signatrueTable.setLockedWidth(true);
			Phrase signatrueP1 = new Phrase() ;
			signatrueP1.add(new Chunk(getResources().getString(R.string.SJASignatrue), font10));
			PdfPCell signatruecell1 = new PdfPCell(signatrueP1);
			signatruecell1.setPadding(CELL_PADDING_WIDTH);
			signatruecell1.setHorizontalAlignment(Element.ALIGN_LEFT);
			signatruecell1.setBorder(Rectangle.NO_BORDER);
			signatrueTable.addCell(signatruecell1);

			Phrase signatrueP2 = new Phrase() ;
			signatrueP2.add(new Chunk(getResources().getString(R.string.SJASignatrueOther), font10));
			PdfPCell signatruecell2 = new PdfPCell(signatrueP2);
			signatruecell2.setPadding(CELL_PADDING_WIDTH);
			signatruecell2.setHorizontalAlignment(Element.ALIGN_LEFT);
			signatruecell2.setBorder(Rectangle.NO_BORDER);
			signatrueTable.addCell(signatruecell2);			
			
			ByteArrayOutputStream signatureOS1 = new ByteArrayOutputStream();
			// Assumes signatureView1 shows a bitmap. sendIfComplete lets a send start only when
			// signature1 is set, and the signature is loaded into signatureView1 when it is set.
			Bitmap bitmap = ((BitmapDrawable) signatureView1.getDrawable()).getBitmap();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, signatureOS1);
        	Image imageS1=Image.getInstance(signatureOS1.toByteArray());
        	PdfPCell signature1 = new PdfPCell(imageS1,true);
			signature1.setPadding(CELL_PADDING_WIDTH);
			signature1.setHorizontalAlignment(Element.ALIGN_LEFT);
			signature1.setBorder(Rectangle.NO_BORDER);
			signatrueTable.addCell(signature1);
			// With no second signature, a placeholder image from the empty drawable fills the
			// cell, so the row keeps both columns.
			if (sja.getSignature2()!=null&&sja.getSignature2().length()>0)
			{
				ByteArrayOutputStream signatureOS2 = new ByteArrayOutputStream();
				Bitmap bitmap2 = ((BitmapDrawable) signatureView2.getDrawable()).getBitmap();
				bitmap2.compress(Bitmap.CompressFormat.PNG, 100, signatureOS2);
	        	Image imageS2=Image.getInstance(signatureOS2.toByteArray());
	        	PdfPCell signature2 = new PdfPCell(imageS2,true);
				signature2.setPadding(CELL_PADDING_WIDTH);
				signature2.setHorizontalAlignment(Element.ALIGN_LEFT);
				signature2.setBorder(Rectangle.NO_BORDER);
				signatrueTable.addCell(signature2);
			}
			else
			{
				ByteArrayOutputStream emptyOS2 = getImageStream(getResources(),R.drawable.empty);
				Image emptyImage2=Image.getInstance(emptyOS2.toByteArray());
				PdfPCell signature2 = new PdfPCell(emptyImage2,true);
				signature2.setPadding(CELL_PADDING_WIDTH);
				signature2.setHorizontalAlignment(Element.ALIGN_LEFT);
				signature2.setBorder(Rectangle.NO_BORDER);
				signatrueTable.addCell(signature2);
			}
			p = new Paragraph("  ");
			document.add(signatrueTable);
			document.add(p);
			p = new Paragraph("  ");
			document.add(p);

			// The footer text is the pdf9 string with the app name put in place of its «APP NAME»
			// marker.
			String reference = getResources().getString(R.string.pdf9).replace("«APP NAME»", AppConfiguration.APP_NAME);
			Paragraph serial = new Paragraph(reference, font8);
			document.add(serial);
		}catch(DocumentException ex1){
			Log.d("PDF", ex1.getMessage());
			throw new RuntimeException(ex1);
		}catch(IOException ex2){
			Log.d("PDF", ex2.getMessage());
			throw new RuntimeException(ex2);
		}finally{
			document.close();
		}
	}

	/**
	 * The page counter shared with PageNumberEvent; generatePDF resets it to 1 and each page end
	 * advances it.
	 */
	private int pageNumberForPDF = 1;

	// prints the page number at the bottom of each page
	class PageNumberEvent extends PdfPageEventHelper {
		@Override
		public void onEndPage(PdfWriter writer, Document document) {
			try {
				ColumnText.showTextAligned(writer.getDirectContentUnder(),
						Element.ALIGN_CENTER, new Phrase(
								pageNumberForPDF+"",
								boldFont12), AppConfiguration.SJA_PRINT_LANDVIEW ? 420 : 290, 18, 0);

				pageNumberForPDF++;
			} catch (Exception cause) {
				cause.printStackTrace();
			}
		}
	}


	/**
	 * Decodes a drawable resource and re-encodes it as PNG for iText. PNG is lossless, so the
	 * quality value of 100 has no effect.
	 */
	public static ByteArrayOutputStream getImageStream(Resources resources, int resourceId)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os;


	}

	/**
	 * Row views are bound from the cursor, but extra state comes from riskList at the same
	 * position, so both must stay in the same order.
	 */
	private class RiskListAdapter extends RiskDragSortCursorAdapter {
		public RiskListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			this.mContext = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			View rmv = v.findViewById(R.id.click_remove);
			View dr = v.findViewById(R.id.drag_handle);
			View arrow = v.findViewById(R.id.chevron);
			View count = v.findViewById(R.id.itemCount);
			TextView title = v.findViewById(R.id.title);
			TextView subtitle = v.findViewById(R.id.subtitle);
			Risk risk = riskList.get(position);

			// A tap outside edit mode opens that risk in SJASubTaskActivity. No result is
			// requested, so onResume refreshes the list on return.
			v.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!isEdit) {
						Risk risk = riskList.get(position);
						Intent intent = new Intent(SJAActivity.this, SJASubTaskActivity.class);
						intent.putExtra("risk", risk);
						intent.putExtra("pid", sja.getId());
						startActivity(intent);
					}
				}
			});

			// Edit mode shows the remove and drag handles and turns off row taps. Otherwise the
			// count marker shows only for unfinished risks.
			if (isEdit) {
				rmv.setVisibility(View.VISIBLE);
				dr.setVisibility(View.VISIBLE);
				count.setVisibility(View.GONE);
				arrow.setVisibility(View.GONE);
				v.setClickable(false);
			} else {
				rmv.setVisibility(View.GONE);
				dr.setVisibility(View.GONE);
				count.setVisibility(risk.isFinished()?View.GONE:View.VISIBLE);
				arrow.setVisibility(View.VISIBLE);
				v.setClickable(true);
			}
			// Unfinished risks are drawn in bandColor, finished ones in black.
			if (!risk.isFinished()) {
				title.setTextColor(getResources().getColor(R.color.bandColor));
				subtitle.setTextColor(getResources().getColor(R.color.bandColor));
			} else {
				title.setTextColor(getResources().getColor(R.color.black));
				subtitle.setTextColor(getResources().getColor(R.color.black));
			}

			rmv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// Delete is the dialog's negative button and Cancel its positive one. The
					// record is removed only if the list is still in edit mode when Delete is
					// pressed. It leaves the adapter, storage and riskList at the same position.
					new AlertDialog.Builder(SJAActivity.this)
							.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (isEdit) {
										adapter.remove(position);
										adapter.notifyDataSetChanged();
										Risk risk = riskList.get(position);
										risk.delete();
										riskList.remove(position);
									}
								}
							})
							.setPositiveButton(R.string.Cancel,null)
							.show();
				}

			});
			return v;
		}

		@Override
		public void drop(int from, int to) {
			// super.drop reorders the adapter's rows, and the lines below mirror the move in
			// riskList.
			super.drop(from, to);
			// Keeps riskList in step with the adapter after a drag: the item moves and those in
			// between shift by one place. Sort values are 1-based positions, stored for every
			// entry from 'from' to 'to'.
			riskList.add(to, riskList.remove(from));
			// For example, with A, B, C at sort 1, 2, 3, a drop from 0 to 2 gives B, C, A.
			// Positions 0 to 2 are then stored as sort 1, 2 and 3.
			for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
				riskList.get(i).setSort(i+1);
				riskList.get(i).save();
			}
		}

	}

	
}
