/*
 * onCreate picks the Risk to edit, fills the text fields and three radio groups from it, and wires
 * back, save and the risk group. The risk group decides through showActions whether the follow-up
 * section shows. saveRisk copies every field back into the Risk, hidden ones included, before
 * saving it. The description and actions fields hand their text to a larger editor through the two
 * request codes, and onActivityResult writes the returned value into the matching field.
 */
package com.melnebex.hseq.sja;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.melnebex.hseq.models.Risk;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.free.R;

/**
 * Editor for one subtask of an SJA and its risk. A new one takes the extras "pid", "sort", "date"
 * and "mainTask"; an existing one comes as the extra "risk". Save stores it and returns RESULT_OK.
 */
public class SJASubTaskActivity extends BaseHSEQActivity {

	/**
	 * Request codes that onActivityResult matches to decide which field the returned text belongs
	 * in.
	 */
	private static final int GET_LARGETEXT_DESC = 11;
	private static final int GET_LARGETEXT_ACTIONS = 12;

	private Risk risk;

	private EditText editTextSubtask;
	private EditText editTextDesc;
	private EditText editTextActions;
	private EditText editTextResponsible;
	private RadioGroup radioGroupRisk;
	private RadioGroup radioGroupPerformed;
	private RadioGroup radioGroupNewRisk;
	private View actionsSection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sja_subtask_activity);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.get("risk") != null) {
			// A risk that came through the Intent is already stored, so save() updates it.
			risk = (Risk) extras.get("risk");
			risk.setTransient(false);
		} else {
			risk = new Risk();
			// Without extras a new risk gets pid 0 and sort 1.
			risk.setPid(getIntent().getIntExtra("pid", 0));
			risk.setSort(getIntent().getIntExtra("sort", 1));
		}

		// The date and main task of the SJA head a new subtask.
		TextView infoTV = findViewById(R.id.tvSubTaskInfo);
		String date = getIntent().getStringExtra("date");
		String mainTask = getIntent().getStringExtra("mainTask");
		// A missing part is replaced by an empty string: with date null and main task Lift the
		// line is two spaces then Lift. With both missing the line is hidden.
		if (date != null || mainTask != null)
			infoTV.setText((date != null ? date : "") + "  " + (mainTask != null ? mainTask : ""));
		else
			infoTV.setVisibility(View.GONE);

		editTextSubtask = findViewById(R.id.editTextSubtask);
		editTextDesc = findViewById(R.id.editTextSubtaskDesc);
		editTextActions = findViewById(R.id.editTextWhichActions);
		editTextResponsible = findViewById(R.id.editTextResponsible);
		radioGroupRisk = findViewById(R.id.RadioGroupRiskValue);
		radioGroupPerformed = findViewById(R.id.RadioGroupActionPerformed);
		radioGroupNewRisk = findViewById(R.id.RadioGroupNewRiskValue);
		actionsSection = findViewById(R.id.actionsSection);

		setupLargeTextField(editTextDesc, getString(R.string.SubtaskDesc), GET_LARGETEXT_DESC);
		setupLargeTextField(editTextActions, getString(R.string.whichActions), GET_LARGETEXT_ACTIONS);

		editTextSubtask.setText(risk.getSubtask());
		editTextDesc.setText(risk.getDesc());
		editTextActions.setText(risk.getWhichActions());
		editTextResponsible.setText(risk.getAttr1());
		// Stored values 1, 2 and 3 check green, yellow and red. Any other value leaves the group
		// unchecked, which reads back as 0 on save.
		checkRiskValue(radioGroupRisk, risk.getRiskValue(), R.id.RiskGreen, R.id.RiskYellow, R.id.RiskRed);
		checkRiskValue(radioGroupNewRisk, risk.getNewRiskValue(), R.id.NewRiskGreen, R.id.NewRiskYellow, R.id.NewRiskRed);
		// Action performed uses 1 for yes and 2 for no. Anything else leaves both buttons
		// unchecked and saves as 0.
		if (risk.getActionPerformed() == 1)
			radioGroupPerformed.check(R.id.PerformedYes);
		else if (risk.getActionPerformed() == 2)
			radioGroupPerformed.check(R.id.PerformedNo);
		// Called once directly because the listener below is attached after the groups are
		// restored, so restoring them does not trigger it.
		showActions();

		radioGroupRisk.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showActions();
			}
		});

		Button backBTN = findViewById(R.id.buttonBack);
		backBTN.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button saveBTN = findViewById(R.id.buttonSave);
		saveBTN.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveRisk();
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/** Actions, responsible, action performed and new risk value belong to yellow or red risks. */
	private void showActions() {
		// Example: yellow checked gives 2 and shows the section; green (1) or no choice (0) hides
		// it.
		int value = getRiskValue(radioGroupRisk, R.id.RiskGreen, R.id.RiskYellow, R.id.RiskRed);
		actionsSection.setVisibility(value == 2 || value == 3 ? View.VISIBLE : View.GONE);
	}

	private void saveRisk() {
		risk.setSubtask(editTextSubtask.getText().toString());
		risk.setDesc(editTextDesc.getText().toString());
		risk.setWhichActions(editTextActions.getText().toString());
		risk.setAttr1(editTextResponsible.getText().toString());
		risk.setRiskValue(getRiskValue(radioGroupRisk, R.id.RiskGreen, R.id.RiskYellow, R.id.RiskRed));
		risk.setNewRiskValue(getRiskValue(radioGroupNewRisk, R.id.NewRiskGreen, R.id.NewRiskYellow, R.id.NewRiskRed));
		// getCheckedRadioButtonId returns -1 when nothing is checked, which matches neither id and
		// stores 0.
		int performed = radioGroupPerformed.getCheckedRadioButtonId();
		risk.setActionPerformed(performed == R.id.PerformedYes ? 1 : (performed == R.id.PerformedNo ? 2 : 0));
		risk.save();
	}

	/** 1 green, 2 yellow, 3 red, 0 when nothing is checked. */
	private static int getRiskValue(RadioGroup group, int green, int yellow, int red) {
		int checked = group.getCheckedRadioButtonId();
		// The ids are passed in so the same mapping serves both the current and the new risk
		// groups.
		if (checked == green)
			return 1;
		if (checked == yellow)
			return 2;
		if (checked == red)
			return 3;
		return 0;
	}

	private static void checkRiskValue(RadioGroup group, int value, int green, int yellow, int red) {
		if (value == 1)
			group.check(green);
		else if (value == 2)
			group.check(yellow);
		else if (value == 3)
			group.check(red);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply replaces the field text; a cancelled editor leaves the text as it
		// was.
		if (requestCode == GET_LARGETEXT_DESC && resultCode == RESULT_OK)
			editTextDesc.setText(data.getStringExtra("value"));
		else if (requestCode == GET_LARGETEXT_ACTIONS && resultCode == RESULT_OK)
			editTextActions.setText(data.getStringExtra("value"));
		super.onActivityResult(requestCode, resultCode, data);
	}
}
