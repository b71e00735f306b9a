/*
 * Assembles JSON request bodies for IA and SJA reports by string concatenation, and reads editor
 * definitions saved as JSON strings in SharedPreferencesHelper to build dropdown option lists,
 * localized titles and positions. Most option and title lists begin with a blank placeholder
 * entry, so the positions returned by the index lookups count that placeholder and match spinner
 * positions; getIANewJson relies on the same convention when it subtracts one from a spinner
 * index. Connected dropdowns form a chain: getRefOptionList parses the stored CHECK editor into a
 * tree, getSiteOptionList takes one reference option's children, and getBuilderOptionList takes
 * one site's children. It also turns company restrictions into tab-visibility flags,
 * percent-encodes text and tints radio buttons.
 */
package com.melnebex.hseq.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQLabel;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.HSEQRestriction;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.reports.models.ReportItem.FieldTypeEnum;
import com.roscopeco.ormdroid.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.melnebex.hseq.free.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.HSEQUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;
import no.melnebex.utils.XMLUtils;

/**
 * Only static helpers and no fields, so results depend only on the arguments, AppConfiguration and
 * the preference values read during each call.
 */
public class HSEQReportsUtils {

	/**
	 * Words are split on runs of spaces (leading and trailing ones dropped) and joined without
	 * separators, so "hello  WORLD" becomes "HelloWorld".
	 */
	public static String toCamelCase(String str) {
		// Trimming first keeps the split from producing an empty leading word; " +" treats any run
		// of spaces as one separator.
		String[] words = str.trim().split(" +");
		String result = "";
		for (String input : words) {

			result += toProperCase(input);

		}

		return result;

	}

	/**
	 * Upper-cases the first character and lower-cases the rest, so "wORLD" becomes "World"; the
	 * input must have at least one character for substring(0, 1).
	 */
	static String toProperCase(String s) {
		return s.substring(0, 1).toUpperCase() +
				s.substring(1).toLowerCase();
	}

	/**
	 * Each report item contributes one "dbId":"value" pair, and the status argument, when not
	 * empty, replaces the status otherwise derived from the checkpoints. The header carries uid,
	 * subuid and hr_hash taken from configuration, preferences and HttpsURLConnectionHelper.
	 */
	public static String getIANewJson(Report iA, List<Checkpoint> checkpoints, Context context, List<ReportItem> reportItems, String status) {
		StringBuffer buf = new StringBuffer();
		buf.append("{\"uid\":\"").append(AppConfiguration.getUserId(context)).append(
				"\",\"subuid\":\"").append(new SharedPreferencesHelper(context).getValue(SharedPreferencesHelper.USER_SUBUID)).append(
						"\",\"os\":\"Android\",\"hr_hash\":\"").append(HttpsURLConnectionHelper.getKey(context)).append("\",");
		// Receiver mail and setting id are sent only when auto-mail is on; a null value becomes an
		// empty string so the quotes stay balanced.
		if (AppConfiguration.AUTOMAIL_ENABLED) {
			buf.append("\"receiver_mail\":\"").append(iA.getReceiverMailAddress() != null ? iA.getReceiverMailAddress() : "").append("\",").
					append("\"setting_id\":\"").append(iA.getReceiverMailSettingId() != null ? iA.getReceiverMailSettingId() : "").append("\",");
		}
		// The IA editor fields, keyed by column id, turn a spinner position back into the option
		// id the server stores.
		Map<String, HSEQField> editorMap = HSEQEditorUtils
				.getIAEditorFieldsMap(new SharedPreferencesHelper(context), null);
		for (int i=0; i<reportItems.size(); i++) {
			ReportItem item = reportItems.get(i);
			// This opens the value's quotes; the common append near the end of the loop closes it,
			// except for a connected spinner with a selection, which closes its own pairs inside
			// its branch.
			buf.append("\"" + item.getDbId() + "\":\"");
			String value = "";
			// Text-like fields, GPS and checkbox all send their raw value; newlines become <Br/>
			// before JSON escaping so the line breaks survive inside one JSON string.
			if (item.getFieldType() == FieldTypeEnum.textfield || item.getFieldType() == FieldTypeEnum.largetext ||
					item.getFieldType() == FieldTypeEnum.gps || item.getFieldType() == FieldTypeEnum.checkbox) {
				String input = item.getValue();
				// If date type, then update to db format from custom format
				if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date || item.getTextfieldType() == ReportItem.TextFieldTypeEnum.datetime) {
					// Date and datetime fields are shown in a display format, so they are
					// converted back to the database format before sending.
					input = Utils.getDBDateFormat(input);
				}
				value = HSEQUtils.string2Json(input.replaceAll("\n", "<Br/>"));
			} else if (item.getFieldType() == FieldTypeEnum.sign) {
				if (item.getValue() != null) {
					// A signature value is a file name under the app files path; the image is sent
					// as a base64 PNG data URI, and if reading fails the value stays "" so the
					// pair is still well formed.
					String filePath = CommonUtil.getFilesPath(context) + item.getValue();
					try {
						value = "data:image/png;base64," + XMLUtils.getImageBase64Str(filePath);
						value = HSEQUtils.string2Json(value);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					value = "";
				}
			} else if (item.getFieldType() == FieldTypeEnum.radiobutton) {
				// Radio buttons always send an empty string.
				value = "";
			} else if (item.getFieldType() == FieldTypeEnum.spinner || item.getFieldType() == FieldTypeEnum.connected_spinner) {
				HSEQField field = editorMap.get(item.getDbId());
				// The index is a spinner position in which 0 is the blank placeholder, so it runs
				// from 1 to options.size(); for example index 3 with five options selects
				// options.get(2).
				int index = item.getIndex();
				if (field != null && index > 0) {
					ArrayList<HSEQOption> options = field.getOptions();
					if (options != null && options.size()+1 > index) {
						HSEQOption option = options.get(index -1);
						value = option.getId();
						if (item.getFieldType() == FieldTypeEnum.connected_spinner) {
							// Connected dropdowns write all their columns here
							buf.append(value).append("\",");
							buf.append("\"" + field.getColumn2().getColumn() + "\":\"");
							buf.append(options.get(index -1).getChildren().get(item.getIndex_second()-1).getId()).append("\",");
							// Only dropdown3 fields have a third level, taken from the chosen
							// child's children at index_third - 1.
							if (field.getType().equals("dropdown3")) {
								buf.append("\"" + field.getColumn3().getColumn() + "\":\"");
								buf.append(options.get(index -1).getChildren().get(item.getIndex_second()-1).getChildren().get(item.getIndex_third()-1).getId()).append("\",");
							}
						}
					}
				}
			}
			// Connected spinners with a selection have already closed their value inside their
			// branch. Every other field, and a connected spinner left empty, closes its value here.
			if (item.getFieldType() != FieldTypeEnum.connected_spinner || StringUtils.isEmpty(value)) {
				// Because every item ends with a comma here or inside its branch, the pairs after
				// the loop can follow directly without a separator.
				buf.append(value).append("\",");
			}
		}
		// The score is cleaned into a plain number: "85 %" becomes "85" and "7,5" becomes "7.5".
		if (!StringUtils.isEmpty(iA.getOverall_score())) {
			buf.append("\"activity\":\"").append(iA.getOverall_score().replaceAll("%", "").replaceAll(" ", "").replaceAll(",", ".")).append("\",");
		}
		buf.append("\"inspection\":\"").append(iA.getDbid())
				.append("\",\"ia_date\":\"").append(Utils.getDBDateFormat(iA.getDate()))
				.append("\",\"status\":\"");
		// When no status is given, the report is "Completed" unless any checkpoint holds value 2,
		// in which case it is "In Progress"; the loop stops at the first such checkpoint.
		String checkpointsStatus = status;
		if (StringUtils.isEmpty(status)) {
			checkpointsStatus = "Completed";
			for (int i=0; i<checkpoints.size(); i++) {
				if (checkpoints.get(i).getCheckpoint() == 2) {
					checkpointsStatus = "In Progress";
					break;
				}
			}
		}
		buf.append(checkpointsStatus).append("\",");
		// The checkpoints array is written only when there is at least one checkpoint.
		if (checkpoints.size() > 0) {
			buf.append("\"checkpoints\": [");
			for (int i=0; i<checkpoints.size(); i++) {
				Checkpoint checkpoint = checkpoints.get(i);
				// A comma goes before every element except the first, so the array needs no
				// trailing cleanup.
				if (i == 0) {
					buf.append("{");
				} else {
					buf.append(",{");
				}
				buf.append("\"uid\":\"").append(AppConfiguration.getUserId(context))
				.append("\",\"cp_id\":\"").append(checkpoint.getDbId())
				.append("\",\"cp_value\":\"").append(checkpoint.getCheckpointDBValue(iA.getDepartment()))
				.append("\",\"cause\":\"");
				// Only checkpoints with value 2 carry a cause, named from their zero-based cpIndex
				// plus one, so cpIndex 0 sends "cause1"; all others send "".
				if (checkpoint.getCheckpoint() == 2) {
					buf.append("cause" + (checkpoint.getCpIndex()+1));
				} else {
					buf.append("");
				}
				buf.append("\",\"comments\":\"");
				if (checkpoint.getComment() != null) {
					String comment = checkpoint.getComment();
					buf.append(HSEQUtils.string2Json(comment.replaceAll("\n", "<Br/>")));
				} else {
					buf.append("");
				}
				buf.append("\"}");
			}
			buf.append("]");
		}	
		buf.append("}");
		return buf.toString();
	}
	
	/**
	 * isQRA switches several key names in the same layout: comments or main_task, qra_date or
	 * sja_date, and inside subtasks process_step or title and potential_risks or
	 * potential_hazards.
	 */
	public static String getSJAJson(SJA sja, Context context) {
		StringBuffer buf = new StringBuffer();
		buf.append("{\"uid\":\"").append(AppConfiguration.UID)
				.append("\",\"project_name\":\"")
				.append(HSEQUtils.string2Json(sja.getProjectName())).append("\",")
				.append(sja.isQRA() ? "\"comments\":\"" : "\"main_task\":\"")
				.append(HSEQUtils.string2Json(sja.getMainTask())).append("\",");
		// Construction site and builder are included only when both the SJA/IA check and connected
		// dropdowns are enabled.
		if (AppConfiguration.CHECK_SJAIA_ENABLED && AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
			buf.append("\"construction_site\":\"").append(sja.getSite())	.append("\",")
					.append("\"builder\":\"").append(sja.getBuilding()).append("\",");
		}
		// Participants and conclusion may be null; they then send "" instead of calling
		// replaceAll.
		buf.append("\"location\":\"").append(HSEQUtils.string2Json(sja.getLocation()))
				.append("\",\"performed_by\":\"").append(HSEQUtils.string2Json(sja.getName()))
				.append("\",\"participants\":\"").append(HSEQUtils.string2Json(sja.getParti() != null ? sja.getParti().replaceAll("\n", "<Br/>") : ""))
				.append("\",\"conclusion\":\"").append(HSEQUtils.string2Json(sja.getConclusion() != null ? sja.getConclusion().replaceAll("\n", "<Br/>") : ""))
				.append("\",\"risk_acceptable\":\"").append(sja.getIsTotal() == 1 ? "Yes" : "No").append("\",")
				.append(sja.isQRA() ? "\"qra_date\":\"" : "\"sja_date\":\"")
				.append(Utils.getDBDateFormat(sja.getDate())).append("\",\"status\":\"Completed\"");
		// Subtasks are read from the ORM-backed database for this SJA's id, in their stored sort
		// order, so task_order follows that order.
		List<Risk> subtasksList = Entity.query(Risk.class).executeOrderBySort(sja.getId());
		if (subtasksList.size() > 0) {
			buf.append(",\"subtasks\": [");
			for (int i=0; i<subtasksList.size(); i++) {
				Risk subtask = subtasksList.get(i);
				if (i == 0) {
					buf.append("{");
				} else {
					buf.append(",{");
				}
				// action_performed maps 0 to "", 1 to "Yes" and anything else to "No"; risk values
				// map 1, 2 and 3 to green, yellow and red and anything else to "".
				buf.append("\"uid\":\"").append(AppConfiguration.UID).append("\",")
				.append(sja.isQRA() ? "\"process_step\":\"" : "\"title\":\"")
						.append(HSEQUtils.string2Json(subtask.getSubtask())).append("\",")
				.append(sja.isQRA() ? "\"potential_risks\":\"" : "\"potential_hazards\":\"")
						.append(HSEQUtils.string2Json(subtask.getDesc() != null ? subtask.getDesc().replaceAll("\n", "<Br/>") : "")).append("\",")
				.append("\"action_need\":\"").append(HSEQUtils.string2Json(subtask.getWhichActions() != null ? subtask.getWhichActions().replaceAll("\n", "<Br/>") : ""))
						.append("\",\"action_performed\":\"")
						.append(subtask.getActionPerformed() == 0 ? "" : (subtask.getActionPerformed() == 1 ? "Yes" : "No"))
				.append("\",\"risk_value\":\"")
						.append(subtask.getRiskValue() == 1 ? "green" : (subtask.getRiskValue() == 2 ? "yellow" : (subtask.getRiskValue() == 3 ? "red" : "")))
				.append("\",\"new_risk_value\":\"")
						.append(subtask.getNewRiskValue() == 1 ? "green" : (subtask.getNewRiskValue() == 2 ? "yellow" : (subtask.getNewRiskValue() == 3 ? "red" : "")))
				.append("\",\"comments\":\"")
						.append(HSEQUtils.string2Json(subtask.getAttr1() != null ? subtask.getAttr1().replaceAll("\n", "<Br/>") : ""))
						.append("\",\"task_order\":\"").append(i+"").append("\"}");
			}
			buf.append("]");
		}
		buf.append("}");
		return buf.toString();
	}
	
	/**
	 * Builds the same kind of IA body as getIANewJson but from an IA model with fixed fields
	 * instead of per-item values; the status is always derived from the checkpoints and the uid
	 * comes from AppConfiguration.UID.
	 */
	public static String getIAJson(IA ia, List<Checkpoint> checkpoints, Context context) {
		StringBuffer buf = new StringBuffer();
		buf.append("{\"uid\":\"").append(AppConfiguration.UID).append("\",");
		if (AppConfiguration.AUTOMAIL_ENABLED) {
			buf.append("\"receiver_mail\":\"").append(ia.getEmailAddressReceiver() != null ? ia.getEmailAddressReceiver() : "").append("\",")
					.append("\"setting_id\":\"").append(ia.getSettingIdReceiver() != null ? ia.getSettingIdReceiver() : "").append("\",");
		}
		// Company, location and performed-by are escaped with string2Json before being placed
		// between quotes.
		buf.append("\"company\":\"").append(HSEQUtils.string2Json(ia.getCompany()))
				.append("\",");
		if (AppConfiguration.CHECK_SJAIA_ENABLED && AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
			buf.append("\"construction_site\":\"")
					.append(ia.getSite())
					.append("\",\"builder\":\"")
					.append(ia.getBuilding())
					.append("\",");
		}
		// Participants and conclusion must be non-null here, since replaceAll is called on them
		// directly.
		buf.append("\"location\":\"")
				.append(HSEQUtils.string2Json(ia.getLocation()))
				.append("\",\"performed_by\":\"")
				.append(HSEQUtils.string2Json(ia.getName()))
				.append("\",\"participants\":\"")
				.append(HSEQUtils.string2Json(ia.getParti().replaceAll("\n", "<Br/>")))
				.append("\",\"conclusion\":\"")
				.append(HSEQUtils.string2Json(ia.getConclusion().replaceAll("\n", "<Br/>")))
				.append("\",\"inspection\":\"")
				.append(ia.getDbId())
				.append("\",\"ia_date\":\"")
				.append(Utils.getDBDateFormat(ia.getDate()))
				.append("\",\"status\":\"");
		// "Completed" unless some checkpoint holds value 2, which makes the report "In Progress".
		String status = "Completed";
		for (int i=0; i<checkpoints.size(); i++) {
			if (checkpoints.get(i).getCheckpoint() == 2) {
				status = "In Progress";
				break;
			}
		}
		buf.append(status).append("\",");
		if (checkpoints.size() > 0) {
			buf.append("\"checkpoints\": [");
			for (int i=0; i<checkpoints.size(); i++) {
				Checkpoint checkpoint = checkpoints.get(i);
				if (i == 0) {
					buf.append("{");
				} else {
					buf.append(",{");
				}
				buf.append("\"uid\":\"").append(AppConfiguration.UID)
				.append("\",\"cp_id\":\"").append(checkpoint.getDbId())
				.append("\",\"cp_value\":\"").append(checkpoint.getCheckpointDBValue())
                   .append("\",\"cause\":\"");
                if (checkpoint.getCheckpoint() == 2) {
                    buf.append("cause" + (checkpoint.getCpIndex()+1));
                } else {
                    buf.append("");
                }
                buf.append("\",\"comments\":\"");
                if (checkpoint.getComment() != null) {
                	String comment = checkpoint.getComment();
                    buf.append(HSEQUtils.string2Json(comment.replaceAll("\n", "<Br/>")));
                } else {
                    buf.append("");
                }
                buf.append("\"}");				
			}
			buf.append("]");
		}
		buf.append("}");
		return buf.toString();
	}
	
	/**
	 * Position 0 is a blank receiver with empty email, setting id and name, so spinner position 0
	 * means no receiver; the stored value must parse as a JSON array, whose elements follow in
	 * stored order.
	 */
	public static List<Mails> getReceiverList(SharedPreferencesHelper helper) {
		
		String json = helper.getValue(SharedPreferencesHelper.EMAILS_JSON);
		List<Mails> list = new ArrayList<Mails>();
		Mails firstMail = new Mails();
		firstMail.setEmail("");
		firstMail.setSetting_id("");
		firstMail.setFull_name("");
		list.add(firstMail);
		if (json != null && json.length() > 0) {
		    Gson gsonBuilder = new Gson();
		    JsonArray jsonArray = new JsonParser().parse(json).getAsJsonArray();
		    if (jsonArray.size() > 0) {
			    for (int i=0; i<jsonArray.size(); i++){
			    	list.add(gsonBuilder.fromJson(jsonArray.get(i), Mails.class));
			    }
		    }
		}
		return list;
	}
	
	/**
	 * Follows the same order as getReceiverList, so the name at position i belongs to the receiver
	 * at position i.
	 */
	public static List<String> getReceiverFullNameList(SharedPreferencesHelper helper) {
		
		String json = helper.getValue(SharedPreferencesHelper.EMAILS_JSON);
		List<String> list = new ArrayList<String>();
		list.add("");
		if (json != null && json.length() > 0) {
		    Gson gsonBuilder = new Gson();
		    JsonArray jsonArray = new JsonParser().parse(json).getAsJsonArray();
		    if (jsonArray.size() > 0) {
			    for (int i=0; i<jsonArray.size(); i++){
			        Mails fm = gsonBuilder.fromJson(jsonArray.get(i), Mails.class);
			    	list.add(fm.getFull_name());
			    }
		    }
		}
		return list;
	}
	
	/**
	 * Reparses the stored receivers on each call; because the placeholder has an empty setting id,
	 * passing "" matches position 0 and returns "".
	 */
	public static String getFullNameBySettingId(String settingId, SharedPreferencesHelper helper) {
		if (settingId != null && helper != null) {
			List<Mails> list = getReceiverList(helper);
			for (int i=0; i<list.size(); i++) {
				if (settingId.equals(list.get(i).getSetting_id())) {
					return list.get(i).getFull_name();
				}
			}
		}
		return "";
	}
	
	/**
	 * Returns the position in getReceiverList, placeholder included, so the first stored receiver
	 * is 1; -1 when nothing matches or an argument is null.
	 */
	public static int getReceiverIndexBySettingId(String settingId, SharedPreferencesHelper helper) {
		if (settingId != null && helper != null) {
			List<Mails> list = getReceiverList(helper);
			for (int i=0; i<list.size(); i++) {
				if (settingId.equals(list.get(i).getSetting_id())) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Searches a list the caller already holds, avoiding a reparse of the stored JSON, and returns
	 * -1 for a null or empty list.
	 */
	public static int getReceiverIndexBySettingId(List<Mails> mailList, String settingId, SharedPreferencesHelper helper) {
		if (settingId != null && helper != null && mailList != null && mailList.size() != 0) {
			for (int i=0; i<mailList.size(); i++) {
				if (settingId.equals(mailList.get(i).getSetting_id())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Position 0 is always an empty HSEQOption. Four columns are resolved from the various-editor
	 * object's "fields" by field_mark; every other column is looked up by column name in the main
	 * editor, an array of groups each holding "fields".
	 */
	public static List<HSEQOption> getOptionList(String column, SharedPreferencesHelper helper) {
		List<HSEQOption> list = new ArrayList<HSEQOption>();
		HSEQOption defaultOption = new HSEQOption();
		JSONArray jsonArray;
		list.add(defaultOption);
		if (StringUtils.isEmpty(column)) {
			return list;
		} else if (column.equals("category") || column.equals("document_type")
				|| column.equals("main_cause") || column.equals("extent_damage")) {

			String variousEditJSONStr = helper.getValue("HSEQVariousEditor");
			if (variousEditJSONStr == null || variousEditJSONStr.length() == 0) {
				// Various editor is empty then return
				return list;
			}
			
			// The various editor is stored as one JSON object whose "fields" array lists its
			// fields.
			JSONObject jsO = JSON.parseObject(variousEditJSONStr);
			jsonArray = (JSONArray) jsO.get("fields");
			
			if (jsonArray != null && jsonArray.size() > 0) {
				for (int i=0; i<jsonArray.size(); i++) {
					JSONObject itemJson = (JSONObject) jsonArray.get(i);
					String itemJsonStr = itemJson.toJSONString();
					HSEQField field = JSON.parseObject(itemJsonStr, HSEQField.class);
					// Matching is by field_mark and the loop does not stop, so options of every
					// field with this mark are appended in order.
					if (field.getField_mark().equals(column)) {
						JSONArray options = (JSONArray) itemJson.get("options");
						for (int j=0; j<options.size(); j++) {
							JSONObject joOption = options.getJSONObject(j);
							HSEQOption option = JSON.parseObject(joOption.toJSONString(), HSEQOption.class);
							// label
							JSONArray labelAry = joOption.getJSONArray("text");
							ArrayList<HSEQLabel> labels = new ArrayList<HSEQLabel>();
							for (int k=0; k<labelAry.size(); k++) {
								HSEQLabel label = JSON.parseObject(labelAry.get(k).toString(), HSEQLabel.class);
								labels.add(label);
							}
							option.setLabels(labels);
							list.add(option);
						}
					}
				}
			}	
			return list;
		
		} else {
			String editJSONStr = helper.getValue("HSEQEditor");
			if (editJSONStr == null || editJSONStr.length() == 0) {
				// Editor is empty then return
				return list;
			}
			// Groups are searched in order and the first field whose column equals the argument
			// ends the search; an unmatched column leaves only the placeholder.
			jsonArray = JSON.parseArray(editJSONStr);
			for (int i=0; i<jsonArray.size(); i++) {
				JSONObject jsO = jsonArray.getJSONObject(i);
				JSONArray fieldArray = jsO.getJSONArray("fields");
				if (fieldArray.size() > 0) {
					for (int j=0; j<fieldArray.size(); j++) {
						JSONObject itemJson = (JSONObject) fieldArray.get(j);
						String itemJsonStr = itemJson.toJSONString();
						HSEQField field = JSON.parseObject(itemJsonStr, HSEQField.class);
						if (field.getColumn().equals(column)) {
							// get options
							JSONArray optionsAry = (JSONArray) itemJson.get("options");
							// Options parsed here replace those on the field, each with its labels
							// rebuilt from "text"; without an "options" array the field's own
							// getOptions() result is appended.
							if (optionsAry != null) {
								ArrayList<HSEQOption> options = new ArrayList<HSEQOption>();
								for (int k=0; k<optionsAry.size(); k++) {
									JSONObject optionObj = optionsAry.getJSONObject(k);
									HSEQOption option = JSON.parseObject(optionObj.toJSONString(), HSEQOption.class);
									options.add(option);
									
									JSONArray joLabels = optionObj.getJSONArray("text");
									ArrayList<HSEQLabel> labels = new ArrayList<HSEQLabel>();
									for (int m=0; m<joLabels.size(); m++) {
										HSEQLabel label = JSON.parseObject(joLabels.get(m).toString(), HSEQLabel.class);
										labels.add(label);
									}
									option.setLabels(labels);
									
								}
								field.setOptions(options);
							}
							list.addAll(field.getOptions());
							return list;
						}
					}
				}
			}
			return list;
		}
	}

	/**
	 * Starts with "" and adds, per option from getOptionList, the first label whose language
	 * equals the current database language; options without such a label add nothing, so positions
	 * only line up when every option has one.
	 */
	public static List<String> getTitleList(String column, SharedPreferencesHelper helper) {
		List<String> list = new ArrayList<String>();
		list.add("");
		String editJSONStr = helper.getValue("HSEQEditor");
		if (editJSONStr == null || editJSONStr.length() == 0) {
			// Editor is empty then return
			return list;
		}
		// The stored UI language is converted with getDBLanguage into the code the editor labels
		// use.
		String lang = HSEQEditorUtils.getDBLanguage(helper.getValue(SharedPreferencesHelper.LANGUAGE));
		List<HSEQOption> options = getOptionList(column, helper);
		for (int i=0; i<options.size(); i++) {
			HSEQOption option = options.get(i);
			ArrayList<HSEQLabel> labels = option.getLabels();
			if (labels != null) {
				for (int j=0; j<labels.size(); j++) {
					HSEQLabel label = labels.get(j);
					if (label.getLanguage().equals(lang)) {
						list.add(label.getValue());
						break;
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Only the first group of the main editor is searched; for the first matching field its
	 * "label" array is parsed and the label HSEQEditorUtils picks for the context is returned,
	 * otherwise "".
	 */
	public static String getLabelTitleByDbId(Context context, String dbId, SharedPreferencesHelper helper) {
		if (dbId == null) {
			return "";
		}
		String editJSONStr = helper.getValue("HSEQEditor");
		if (editJSONStr == null || editJSONStr.length() == 0) {
			// Editor is empty then return
			return "";
		}
		JSONArray jsonArray = JSON.parseArray(editJSONStr);
		JSONObject jsO = jsonArray.getJSONObject(0);
		JSONArray fieldArray = jsO.getJSONArray("fields");
		if (fieldArray.size() > 0) {
			for (int j=0; j<fieldArray.size(); j++) {
				JSONObject itemJson = (JSONObject) fieldArray.get(j);
				String itemJsonStr = itemJson.toJSONString();
				HSEQField field = JSON.parseObject(itemJsonStr, HSEQField.class);
				if (field.getColumn().equals(dbId) || (field.getColumn2() != null && field.getColumn2().equals(dbId))
						|| (field.getColumn3() != null && field.getColumn3().equals(dbId))) {
					JSONArray labelAry = (JSONArray) itemJson.get("label");
					ArrayList<HSEQLabel> labels = new ArrayList<HSEQLabel>();
					for (int m=0; m<labelAry.size(); m++) {
						HSEQLabel label = JSON.parseObject(labelAry.getJSONObject(m).toJSONString(), HSEQLabel.class);
						labels.add(label);
					}
					return HSEQEditorUtils.getLanguageLabelByLabels(context, labels).getValue();
				}
			}
		}
		return "";
	}
	
	/**
	 * Returns the localized label of the option whose id equals dbId, or "" if none matches; dbId
	 * must be non-null once column and helper are.
	 */
	public static String getValueByDbId(String column, String dbId, SharedPreferencesHelper helper) {
		if (column != null && helper != null) {
			List<HSEQOption> list = getOptionList(column, helper);
			for (int i=0; i<list.size(); i++) {
				HSEQOption option = list.get(i);
				if (dbId.equals(option.getId())) {
					if (option.getLabels() != null) {
						return HSEQEditorUtils.getLanguageLabelByLabels(helper, option.getLabels()).getValue();
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * The position counts the placeholder, so the first real option is 1, the same convention
	 * getIANewJson uses when it subtracts one from a spinner index.
	 */
	public static int getIndexByDbOptionId(String column, String dbId, SharedPreferencesHelper helper) {
		if (column != null  && helper != null) {
			List<HSEQOption> list = getOptionList(column, helper);
			for (int i=0; i<list.size(); i++) {
				HSEQOption option = list.get(i);
				if (dbId.equals(option.getId())) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * The CHECK editor must be a single JSON object; an empty value or one starting with "["
	 * yields only the placeholder. It is parsed twice: into HSEQField for its type and as a raw
	 * object to read the nested options.
	 */
	public static List<HSEQOption> getRefOptionList(SharedPreferencesHelper helper) {
		List<HSEQOption> list = new ArrayList<HSEQOption>();
		HSEQOption defaultOption = new HSEQOption();
		list.add(defaultOption);
		
		String checkEditJSONStr = helper.getValue("HSEQCHECKEditor");
		if (checkEditJSONStr == null || checkEditJSONStr.length() == 0 || checkEditJSONStr.startsWith("[")) {
			// CHECK editor is empty or not an object then return
			return list;
		}
		HSEQField field = JSON.parseObject(checkEditJSONStr, HSEQField.class);
		JSONObject jsonObj = JSONObject.parseObject(checkEditJSONStr);
		if (jsonObj.containsKey("options")) {	
			JSONArray optionsAry = (JSONArray) jsonObj.get("options");
			if (optionsAry != null) {
				ArrayList<HSEQOption> options = new ArrayList<HSEQOption>();
				for (int k=0; k<optionsAry.size(); k++) {
					JSONObject optionObj = optionsAry.getJSONObject(k);
					HSEQOption option = JSON.parseObject(optionObj.toJSONString(), HSEQOption.class);
					options.add(option);
					
					JSONArray joLabels = optionObj.getJSONArray("text");
					ArrayList<HSEQLabel> labels = new ArrayList<HSEQLabel>();
					for (int m=0; m<joLabels.size(); m++) {
						HSEQLabel label = JSON.parseObject(joLabels.get(m).toString(), HSEQLabel.class);
						labels.add(label);
					}
					option.setLabels(labels);
					
					// Only dropdown2 and dropdown3 fields get children built; for other types
					// children are left as parsed.
					if (field.getType().equals("dropdown2") || field.getType().equals("dropdown3")) {
						JSONArray childrenAry = (JSONArray) optionObj.get("children");
						ArrayList<HSEQOption> childOptions = new ArrayList<HSEQOption>();
						if (childrenAry != null) {
							for (int m=0; m<childrenAry.size(); m++) {
								JSONObject childOp = childrenAry.getJSONObject(m);
								HSEQOption childOpObj = JSON.parseObject(childOp.toJSONString(), HSEQOption.class);
								JSONArray textsAry = childOp.getJSONArray("text");
								ArrayList<HSEQLabel> texts = new ArrayList<HSEQLabel>();
								for (int n=0; n<textsAry.size(); n++) {
									HSEQLabel text = JSON.parseObject(textsAry.get(n).toString(), HSEQLabel.class);
									texts.add(text);
								}
								// dropdown3 adds a third level: each child's own "children" become
								// grandchildren, each with labels from its "text" array.
								if (field.getType().equals("dropdown3")) {
									JSONArray childrenAry2 = (JSONArray) childOp.get("children");
									ArrayList<HSEQOption> childOptions2 = new ArrayList<HSEQOption>();
									if (childrenAry2 != null) {
										for (int n=0; n<childrenAry2.size(); n++) {
											JSONObject childOp2 = childrenAry2.getJSONObject(n);
											HSEQOption childOpObj2 = JSON.parseObject(childOp2.toJSONString(), HSEQOption.class);
											JSONArray textsAry2 = childOp2.getJSONArray("text");
											ArrayList<HSEQLabel> texts2 = new ArrayList<HSEQLabel>();
											for (int p=0; p<textsAry2.size(); p++) {
												HSEQLabel text2 = JSON.parseObject(textsAry2.get(p).toString(), HSEQLabel.class);
												texts2.add(text2);
											}
											childOpObj2.setLabels(texts2);
											childOptions2.add(childOpObj2);
										}
										childOpObj.setChildren(childOptions2);
									}
								}
								childOpObj.setLabels(texts);
								childOptions.add(childOpObj);
							}
						}
						option.setChildren(childOptions);
					}
				}
				field.setOptions(options);
			}	
			// Without an "options" key only the placeholder is returned.
			list.addAll(field.getOptions());
		}
		return list;
	}

	/**
	 * Same localized title rule as getTitleList, applied to the reference options from the CHECK
	 * editor.
	 */
	public static List<String> getRefTitleList(SharedPreferencesHelper helper) {
		List<String> list = new ArrayList<String>();
		list.add("");
		String checkEditJSONStr = helper.getValue("HSEQCHECKEditor");
		if (checkEditJSONStr == null || checkEditJSONStr.length() == 0) {
			return list;
		}
		String lang = HSEQEditorUtils.getDBLanguage(helper.getValue(SharedPreferencesHelper.LANGUAGE));
		List<HSEQOption> options = getRefOptionList(helper);
		for (int i=0; i<options.size(); i++) {
			HSEQOption option = options.get(i);
			ArrayList<HSEQLabel> labels = option.getLabels();
			if (labels != null) {
				for (int j=0; j<labels.size(); j++) {
					HSEQLabel label = labels.get(j);
					if (label.getLanguage().equals(lang)) {
						list.add(label.getValue());
						break;
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * An empty refId returns an empty list with no placeholder. On a match, a blank option is
	 * inserted at the front of that reference's children and the list itself is returned;
	 * getRefOptionList parses fresh each call, so this does not accumulate blanks.
	 */
	public static List<HSEQOption> getSiteOptionList(String refId, SharedPreferencesHelper helper) {
		List<HSEQOption> list = new ArrayList<HSEQOption>();
		if (StringUtils.isEmpty(refId)) {
			return list;
		}
		List<HSEQOption> refList = getRefOptionList(helper);
		for (int i=0; i<refList.size(); i++) {
			HSEQOption option = refList.get(i);
			if (option.getId() != null && option.getId().equals(refId)) {
				// Found the match
				List<HSEQOption> children = option.getChildren();
				children.add(0, new HSEQOption());
				return children;
			}
		}
		return list;
	}
	
	/**
	 * Options with no labels add "" so their position is kept; options with labels but none in the
	 * current language add nothing.
	 */
	public static List<String> getSiteTitleList(String refId, SharedPreferencesHelper helper) {
		List<HSEQOption> options = getSiteOptionList(refId, helper);
		List<String> list = new ArrayList<String>();
		String lang = HSEQEditorUtils.getDBLanguage(helper.getValue(SharedPreferencesHelper.LANGUAGE));
		for (int i=0; i<options.size(); i++) {
			HSEQOption option = options.get(i);
			ArrayList<HSEQLabel> labels = option.getLabels();
			if (labels != null) {
				for (int j=0; j<labels.size(); j++) {
					HSEQLabel label = labels.get(j);
					if (label.getLanguage().equals(lang)) {
						list.add(label.getValue());
						break;
					}
				}
			} else {
				list.add("");
			}
		}		
		return list;
	}
	
	/**
	 * Resolves the site list for refId, then returns the matching site's children with a blank at
	 * position 0; an empty refId or no matching site gives an empty list.
	 */
	public static List<HSEQOption> getBuilderOptionList(String refId, String siteId, SharedPreferencesHelper helper) {
		List<HSEQOption> list = new ArrayList<HSEQOption>();
		if (StringUtils.isEmpty(refId)) {
			return list;
		}
		List<HSEQOption> refList = getSiteOptionList(refId, helper);
		for (int i=0; i<refList.size(); i++) {
			HSEQOption option = refList.get(i);
			if (option.getId() != null && option.getId().equals(siteId)) {
				// Found the match
				List<HSEQOption> children = option.getChildren();
				children.add(0, new HSEQOption());
				return children;
			}
		}
		return list;
	}

	/**
	 * Same title rule as getSiteTitleList, applied to the builders of one site.
	 */
	public static List<String> getBuilderTitleList(String refId, String siteId, SharedPreferencesHelper helper) {
		List<HSEQOption> options = getBuilderOptionList(refId, siteId, helper);
		List<String> list = new ArrayList<String>();
		String lang = HSEQEditorUtils.getDBLanguage(helper.getValue(SharedPreferencesHelper.LANGUAGE));
		for (int i=0; i<options.size(); i++) {
			HSEQOption option = options.get(i);
			ArrayList<HSEQLabel> labels = option.getLabels();
			if (labels != null) {
				for (int j=0; j<labels.size(); j++) {
					HSEQLabel label = labels.get(j);
					if (label.getLanguage().equals(lang)) {
						list.add(label.getValue());
						break;
					}
				}
			} else {
				list.add("");
			}
		}		
		return list;
	}
	
	/**
	 * Returns the label in the current database language for the reference whose id equals dbId,
	 * or "" when no option or label matches.
	 */
	public static String getRefByDbId(String dbId, SharedPreferencesHelper helper) {
		if (dbId != null && helper != null) {
			List<HSEQOption> list = getRefOptionList(helper);
			for (int i=0; i<list.size(); i++) {
				HSEQOption option = list.get(i);
				if (dbId.equals(option.getId())) {
					if (option.getLabels() != null) {
						String lang = HSEQEditorUtils.getDBLanguage(helper.getValue(SharedPreferencesHelper.LANGUAGE));
						for (int j=0; j<option.getLabels().size(); j++) {
							HSEQLabel label = option.getLabels().get(j);
							if (label.getLanguage().equals(lang)) {
								return label.getValue();
							}
						}
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * Looks up dbId among the sites of refId; an empty refId gives an empty list and therefore "".
	 */
	public static String getSiteByDbId(String refId, String dbId, SharedPreferencesHelper helper) {
		if (dbId != null && helper != null) {
			List<HSEQOption> list = getSiteOptionList(refId, helper);
			for (int i=0; i<list.size(); i++) {
				HSEQOption option = list.get(i);
				if (dbId.equals(option.getId())) {
					if (option.getLabels() != null) {
						String lang = HSEQEditorUtils.getDBLanguage(helper.getValue(SharedPreferencesHelper.LANGUAGE));
						for (int j=0; j<option.getLabels().size(); j++) {
							HSEQLabel label = option.getLabels().get(j);
							if (label.getLanguage().equals(lang)) {
								return label.getValue();
							}
						}
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * Checks siteId and helper for null; dbId must also be non-null, since equals is called on it.
	 */
	public static String getBuilderByDbId(String refId, String siteId, String dbId, SharedPreferencesHelper helper) {
		if (siteId != null && helper != null) {
			List<HSEQOption> list = getBuilderOptionList(refId, siteId, helper);
			for (int i=0; i<list.size(); i++) {
				HSEQOption option = list.get(i);
				if (dbId.equals(option.getId())) {
					if (option.getLabels() != null) {
						String lang = HSEQEditorUtils.getDBLanguage(helper.getValue(SharedPreferencesHelper.LANGUAGE));
						for (int j=0; j<option.getLabels().size(); j++) {
							HSEQLabel label = option.getLabels().get(j);
							if (label.getLanguage().equals(lang)) {
								return label.getValue();
							}
						}
					}
				}
			}
		}
		return "";
	}

	/**
	 * The returned position counts the placeholder at 0, matching the reference spinner; -1 when
	 * not found.
	 */
	public static int getRefIndexByDbId(String dbId, SharedPreferencesHelper helper) {
		if (dbId != null && helper != null) {
			List<HSEQOption> list = getRefOptionList(helper);
			for (int i=0; i<list.size(); i++) {
				HSEQOption option = list.get(i);
				if (dbId.equals(option.getId())) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Position within the site list for refId, whose position 0 is the inserted blank.
	 */
	public static int getSiteIndexByDbId(String refId, String dbId, SharedPreferencesHelper helper) {
		if (refId != null && dbId != null && helper != null) {
			List<HSEQOption> list = getSiteOptionList(refId, helper);
			for (int i=0; i<list.size(); i++) {
				HSEQOption option = list.get(i);
				if (dbId.equals(option.getId())) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Position within the builder list of one site, counting its blank at 0.
	 */
	public static int getBuilderIndexByDbId(String refId, String siteId, String dbId, SharedPreferencesHelper helper) {
		if (refId != null && siteId != null && dbId != null && helper != null) {
			List<HSEQOption> list = getBuilderOptionList(refId, siteId, helper);
			for (int i=0; i<list.size(); i++) {
				HSEQOption option = list.get(i);
				if (dbId.equals(option.getId())) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * The viewport meta tag lets the page zoom between 0.7 and 2.0, and the style keeps images
	 * within the screen width.
	 */
	public static String getHTMLHeader() {
		return "<header>"
				+ "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=2.0, minimum-scale=0.7, user-scalable=yes'>"
				+ "<style>img{max-width:100%}</style>"
				+ "</header>";
	}
	
	/**
	 * Percent-encodes text: ASCII letters, digits and -*_. are kept, and every other character
	 * becomes %XX for each of its bytes in the platform default charset, so "a b" becomes "a%20b".
	 */
	public static String htmlEncode(String string) {
	    final String alwaysSafeChars = "-*_.";
	    // Sixteen spare characters leave room for a few encoded characters before the builder
	    // grows.
	    StringBuilder stringBuilder = new StringBuilder(string.length() + 16);
	    for (int i = 0; i < string.length(); i++) {
	    	char c = string.charAt(i);
	        if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))
	                || ((c >= '0') && (c <= '9')) || (alwaysSafeChars.indexOf(c) > -1)) {
	            stringBuilder.append(c);
	        } else {
	            byte[] bytes = new String(new char[] {c}).getBytes();
	            for (int j = 0; j < bytes.length; j++) {
	                stringBuilder.append('%');
	                // Masking with 0xf0 keeps only bits 4 to 7 of the sign-extended byte, so the
	                // shift gives 0 to 15 even for negative bytes; the next line uses the low four
	                // bits.
	                stringBuilder.append("0123456789ABCDEF".charAt((bytes[j] & 0xf0) >> 4));
	                stringBuilder.append("0123456789ABCDEF".charAt(bytes[j] & 0xf));
	            }
	        }
	    }
	    return stringBuilder.toString();
	}
	
	/**
	 * Returns the first entry in the "data" array whose company_name equals the company after
	 * trimming and lower-casing, or lists it among ";"-separated names, so "North; South" matches
	 * "south". An entry with an empty company_name stops the search with null.
	 */
	public static HSEQRestriction getRestriction(String company, SharedPreferencesHelper helper) {
		
		if (StringUtils.isEmpty(company)) {
			return null;
		}
		
		String jsonStr = helper.getValue("hseqRestrictionsJson");
		if (StringUtils.isEmpty(jsonStr)) {
			return null;
		}
		
		JSONObject jsO = JSONObject.parseObject(jsonStr);
		JSONArray jsonArray = jsO.getJSONArray("data");
		if (jsonArray != null && jsonArray.size() > 0) {
			for (int i=0; i<jsonArray.size(); i++) {
				JSONObject joOption = (JSONObject) jsonArray.get(i);
				HSEQRestriction restriction = JSON.parseObject(joOption.toJSONString(), HSEQRestriction.class);
				if (StringUtils.isEmpty(restriction.getCompany_name())) {
					return null;
				} else {
					if (restriction.getCompany_name().trim().toLowerCase().equals(company.trim().toLowerCase())) {
						return restriction;
					} else if (restriction.getCompany_name().contains(";")){
						String[] cns = restriction.getCompany_name().split(";");
						for (int k=0; k<cns.length; k++) {
							if (cns[k].trim().toLowerCase().equals(company.trim().toLowerCase())) {
								return restriction;
							}
						}
					}

				}
			}
		}
		
		return null;
	}
	
	/**
	 * The company comes from SETTING3. With a restriction, each tab is shown only if its module
	 * name appears wrapped in commas, so ",ia,sja," enables only IA and SJA; without one, all tabs
	 * are shown.
	 */
	public static void updateModuleShowOrNot(SharedPreferencesHelper helper, Context context) {
		
		String company = helper.getValue(SharedPreferencesHelper.SETTING3);
		if (StringUtils.isEmpty(company) || context == null) {
			return;
		}
		HSEQRestriction restriction = getRestriction(company, helper);
		if (restriction != null && !StringUtils.isEmpty(restriction.getModules())) {
			String modules = restriction.getModules();
			helper.putBoolean(SharedPreferencesHelper.TAB_QUICKREPORTS, modules.contains(",quick,"));
			helper.putBoolean(SharedPreferencesHelper.TAB_IA, modules.contains(",ia,"));
			helper.putBoolean(SharedPreferencesHelper.TAB_SJA, modules.contains(",sja,"));
			helper.putBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, modules.contains(",timesheet,"));
			helper.putBoolean(SharedPreferencesHelper.TAB_INFOCENTER, modules.contains(",broadcasting,"));
			helper.putBoolean(SharedPreferencesHelper.TAB_DOC, modules.contains(",doc,"));
			// Committing before the broadcast ensures receivers of VISIBLE_TABS read the new
			// flags.
			helper.commit();
			// send broadcast
			context.sendBroadcast(new Intent("VISIBLE_TABS"));
		} else {
			// default value (show all)
			helper.putBoolean(SharedPreferencesHelper.TAB_QUICKREPORTS, true);
			helper.putBoolean(SharedPreferencesHelper.TAB_IA, true);
			helper.putBoolean(SharedPreferencesHelper.TAB_SJA, true);
			helper.putBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, true);
			helper.putBoolean(SharedPreferencesHelper.TAB_INFOCENTER, true);
			helper.putBoolean(SharedPreferencesHelper.TAB_DOC, true);
			helper.commit();
			// send broadcast
			context.sendBroadcast(new Intent("VISIBLE_TABS"));
		}
	}
	
	/**
	 * SRC_ATOP paints the main colour only where the rb_bg drawable is opaque, keeping its shape
	 * while replacing its colour.
	 */
	public static void setRadioButtonAsMainColor(RadioButton radioButton, Context context) {
		int mainColor = Color.parseColor(AppConfiguration.getMainColor(context));
		Drawable drawable = context.getResources().getDrawable(R.drawable.rb_bg);
		drawable.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
		radioButton.setBackground(drawable);
	}

	/**
	 * Always returns true, whatever helper holds.
	 */
	public static boolean isIAEditorV2(SharedPreferencesHelper helper) {
		return true;
	}
}
