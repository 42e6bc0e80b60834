/*
 * Runs the app's background jobs as an Android started service, picking one job from the category
 * set on each start intent. Each job runs on its own new thread, works against the local store
 * through DataAccess and the server through WebAccess, and reports back by broadcasting an action
 * ending in _OK or _FAILED. Search jobs leave their results in the shared GlobalState.SearchResult
 * list. Submit saves a registration locally and then hands it to tryUpload. tryUpload holds
 * GlobalState.UploadLock and keeps rescheduling itself through AlarmManager every two minutes
 * while registrations remain. initialize loads bundled asset data and then starts checkVersion.
 */
package dk.evbefen.borgertip;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import dk.evbefen.borgertip.object.AddressInfo;
import dk.evbefen.borgertip.object.AppAdaptation;
import dk.evbefen.borgertip.object.AttributeInfo;
import dk.evbefen.borgertip.object.CustomerInfo;
import dk.evbefen.borgertip.object.FeatureInfo;
import dk.evbefen.borgertip.object.Registration;
import dk.evbefen.borgertip.object.TipInfo;
import dk.evbefen.borgertip.object.UserInfo;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class BorgertipService extends Service
{
	/**
	 * Holds the most recently scheduled upload retry broadcast so that it can be cancelled before
	 * a new alarm is set.
	 */
	private PendingIntent				m_PendingIntentUpload;
	/**
	 * The service itself, used as the Context handed to WebAccess by most jobs; tryUpload passes
	 * getBaseContext() instead.
	 */
	private Context						m_context	= this;

	/**
	 * Categories are tested in a fixed order and only the first match runs, so an intent carrying
	 * both CHECK_VERSION and TRY_UPLOAD only triggers checkVersion. An intent with no matching
	 * category is only logged. Every handler returns as soon as its thread has started, so this
	 * method never blocks on network or storage work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Utils.log("onstartcommand");
		for (String cat : intent.getCategories())
		{
			Utils.log("Service modtog " + cat);
		}
		if (intent.getCategories().contains("dk.evbefen.borgertip.CHECK_VERSION"))
		{
			checkVersion();
		}
		else if (intent.getCategories().contains("dk.evbefen.borgertip.TRY_UPLOAD"))
		{
			tryUpload();
		}
		else if (intent.getCategories().contains("dk.evbefen.borgertip.INITIALIZE"))
		{
			initialize();
		}
		else if (intent.getCategories().contains("dk.evbefen.borgertip.SEARCH"))
		{
			search(intent);
		}
		else if (intent.getCategories().contains("dk.evbefen.borgertip.SEARCH_STREET"))
		{
			searchStreet(intent);
		}
		else if (intent.getCategories().contains("dk.evbefen.borgertip.SUBMIT"))
		{
			submit(intent);
		}
		else if (intent.getCategories().contains("dk.evbefen.borgertip.UPDATE_PROFILE"))
		{
			updateProfile(intent);
		}
		else if (intent.getCategories().contains("dk.evbefen.borgertip.GET_TIPS"))
		{
			getTips();
		}
		else if (intent.getCategories().contains("dk.evbefen.borgertip.DELETE_TIP"))
		{
			deleteTip(intent);
		}
		else if (intent.getCategories().contains("dk.evbefen.borgertip.HANDLE_IMAGE"))
		{
			handleImage(intent);
		}
		// With START_NOT_STICKY the system does not recreate the service after killing it; pending
		// uploads are picked up again by the retry alarm.
		return START_NOT_STICKY;
	}

	/**
	 * Stores the image path from PATH as the value of attribute ID (default -1) under the MAPPED
	 * name. The OK broadcast carries the id as AID so the listener knows which attribute changed;
	 * the failure broadcast carries no id.
	 */
	private void handleImage(final Intent intent)
	{
		Thread thread = new Thread() {

			@Override
			public void run()
			{
				try
				{
					Utils.log("Handle image -->");
					DataAccess da = new DataAccess(getBaseContext());
					String path = intent.getStringExtra("PATH");
					int id = intent.getIntExtra("ID", -1);
					String mapped = intent.getStringExtra("MAPPED");
					// Only the path string is stored here, not the image bytes. The type "png" is
					// what later sends this value down tryUpload's file branch, because that code
					// splits attributes on an empty versus a non-empty Type.
					da.addAttributeValue(id, mapped, "png", path);
					Intent intent = new Intent("dk.evbefen.borgertip.HANDLE_IMAGE_OK");
					intent.putExtra("AID", id);
					sendBroadcast(intent);
				}
				catch (Exception ex)
				{
					Utils.log(ex.toString());
					Intent intent = new Intent("dk.evbefen.borgertip.HANDLE_IMAGE_FAILED");
					sendBroadcast(intent);
				}
			}
		};
		thread.start();
	}

	/**
	 * Deletes on the server first, then the local picture files, then the local tip row. If the
	 * server call throws, nothing local is touched and DELETE_TIP_FAILED is sent.
	 */
	private void deleteTip(final Intent intent)
	{
		Thread thread = new Thread() {

			@Override
			public void run()
			{
				try
				{
					Utils.log("Delete tips -->");
					DataAccess da = new DataAccess(getBaseContext());
					int tid = intent.getIntExtra("TIP_ID", -1);
					String unique_id = da.getSavedUniqueId();
					WebAccess web = new WebAccess(m_context);
					web.deleteTip(unique_id, tid, AppAdaptation.getAdaptation(getString(R.string.app_dir)));
					TipInfo tipInfo = da.getTip(tid);
					ArrayList<AttributeInfo> attrs = ObjectParser.parseAttributes(tipInfo.Attributes);
					for (AttributeInfo ai : attrs)
					{
						// Matches any attribute whose Name contains "Billed" anywhere; the test is
						// case-sensitive.
						if (ai.Name.indexOf("Billed") > -1)
						{
							String path = da.getPicture(tid, ai.AttributeNameMapped);
							// An empty path means no picture is stored for this attribute. The
							// boolean returned by File.delete is ignored.
							if (!path.equals(""))
							{
								File temp = new File(path);
								if (temp.exists())
								{
									Utils.log("Deleting " + temp.getAbsolutePath());
									temp.delete();
								}
							}
						}
					}
					// Runs after the picture loop, which still looks pictures up by tid.
					da.deleteTip(tid);
					Intent intent = new Intent("dk.evbefen.borgertip.DELETE_TIP_OK");
					sendBroadcast(intent);
				}
				catch (Exception ex)
				{
					Utils.log(ex.toString());
					Intent intent = new Intent("dk.evbefen.borgertip.DELETE_TIP_FAILED");
					sendBroadcast(intent);
				}
			}
		};
		thread.start();
	}

	/**
	 * Replaces the local tip list with the server's list for this device's unique id.
	 */
	private void getTips()
	{
		Thread thread = new Thread() {

			@Override
			public void run()
			{
				try
				{
					Utils.log("Get tips -->");
					DataAccess da = new DataAccess(getBaseContext());
					String unique_id = da.getSavedUniqueId();
					WebAccess web = new WebAccess(m_context);
					ArrayList<TipInfo> tips = web.getTips(unique_id, AppAdaptation.getAdaptation(getString(R.string.app_dir)));
					// The local tips are cleared only after the server call has returned, so a
					// failed fetch leaves the old list in place.
					da.deleteTips();
					da.updateTips(tips);
					Intent intent = new Intent("dk.evbefen.borgertip.GET_TIPS_OK");
					sendBroadcast(intent);
				}
				catch (Exception ex)
				{
					Utils.log(ex.toString());
					Intent intent = new Intent("dk.evbefen.borgertip.GET_TIPS_FAILED");
					sendBroadcast(intent);
				}
			}
		};
		thread.start();
	}

	/**
	 * Builds a UserInfo from the intent extras and follows one of two paths. With no code, the
	 * identity is updated and the standard data dictionary is selected. With a code, the code is
	 * first verified against the customer id, and the admin dictionary is selected. There are
	 * three outcomes: UPDATE_PROFILE_OK, UPDATE_PROFILE_FAILED, or UPDATE_PROFILE_CODE_FAILED when
	 * verification fails.
	 */
	private void updateProfile(final Intent intent)
	{
		Thread thread = new Thread() {

			@Override
			public void run()
			{
				try
				{
					AppAdaptation adaptation = AppAdaptation.getAdaptation(getString(R.string.app_dir));

					Utils.log("Update profile-->");
					DataAccess da = new DataAccess(getBaseContext());
					
					String unique_id = da.getSavedUniqueId();
					WebAccess web = new WebAccess(m_context);
					UserInfo ui = new UserInfo();
					ui.FirstName = intent.getStringExtra("FIRSTNAME");
					ui.LastName = intent.getStringExtra("LASTNAME");
					ui.StreetName = intent.getStringExtra("STREETNAME");
					ui.HouseNo = intent.getStringExtra("HOUSENO");
					ui.Postcode = intent.getStringExtra("ZIP");
					ui.City = intent.getStringExtra("CITY");
					ui.CPR = intent.getStringExtra("CPR");
					ui.Email = intent.getStringExtra("EMAIL");
					ui.Phone = intent.getStringExtra("PHONE");
					ui.Code = intent.getStringExtra("CODE");
					// A missing CODE extra and an empty one are treated the same.
					if (ui.Code == null || ui.Code.equals(""))
					{
						if (web.updateUserIdentity(unique_id, ui, adaptation))
						{
							int dd = da.getCustomerInfo().DataDictionaryStd;
							da.setSelectedDataDictionary(dd);
							da.addUser(ui);
							Intent intent = new Intent("dk.evbefen.borgertip.UPDATE_PROFILE_OK");
							sendBroadcast(intent);
						}
						else
						{
							Intent intent = new Intent("dk.evbefen.borgertip.UPDATE_PROFILE_FAILED");
							sendBroadcast(intent);
						}
					}
					else
					{
						// customer_id is a string resource parsed to an int; a non-numeric value
						// throws and ends in UPDATE_PROFILE_FAILED.
						if (web.verifyCode(unique_id, Integer.parseInt(getBaseContext().getString(R.string.customer_id)), ui.Code))
						{
							if (web.updateUserIdentity(unique_id, ui, adaptation))
							{
								da.addUser(ui);
								int dd = da.getCustomerInfo().DataDictionaryAdm;
								da.setSelectedDataDictionary(dd);
								Intent intent = new Intent("dk.evbefen.borgertip.UPDATE_PROFILE_OK");
								sendBroadcast(intent);
							}
							else
							{
								Intent intent = new Intent("dk.evbefen.borgertip.UPDATE_PROFILE_FAILED");
								sendBroadcast(intent);
							}
						}
						else
						{
							Intent intent = new Intent("dk.evbefen.borgertip.UPDATE_PROFILE_CODE_FAILED");
							sendBroadcast(intent);
						}
					}

				}
				catch (Exception ex)
				{
					Utils.log(ex.toString());
					Intent intent = new Intent("dk.evbefen.borgertip.UPDATE_PROFILE_FAILED");
					sendBroadcast(intent);
				}
			}
		};
		thread.start();
	}

	/**
	 * The UploadLock keeps overlapping triggers, such as submit's call and the alarm, from running
	 * this loop at the same time. For each stored registration it uploads the tip once, then any
	 * pending files, and deletes the registration once nothing is left. The next run is scheduled
	 * two minutes ahead whenever registrations existed at the start of the run, even if all of
	 * them succeeded. A run that finds none cancels the alarm.
	 */
	private void tryUpload()
	{
		Thread thread = new Thread() {

			@Override
			public void run()
			{
				synchronized (GlobalState.UploadLock)
				{

					try
					{
						WebAccess web = new WebAccess(getBaseContext());
						DataAccess da = new DataAccess(getBaseContext());
						ArrayList<Registration> regs = da.getRegistrations();
						if (regs.size() > 0)
						{
							for (Registration reg : regs)
							{
								TipInfo tip = new TipInfo();
								tip.Accuracy = reg.Accuracy;
								tip.CustomerId = reg.CustomerId;
								tip.DataDictionaryId = reg.DataDictionaryId;
								tip.FeatureId = reg.FeatureId;
								tip.RegistrationSource = reg.RegSource;
								tip.X = reg.Longitude;
								tip.Y = reg.Latitude;
								tip.Date = reg.TipDate;
								tip.Timestamp = reg.TipTime;
								ArrayList<AttributeInfo> attributes = new ArrayList<AttributeInfo>();
								ArrayList<AttributeInfo> files = new ArrayList<AttributeInfo>();
								for (AttributeInfo ai : reg.Attributes)
								{
									// Attributes with Upload != 0 have already been sent and are
									// left out of both lists. An empty Type marks a plain value
									// and a non-empty Type marks a file.
									if (ai.Type.equals("") && ai.Upload == 0)
									{
										attributes.add(ai);
									}
									else if (!ai.Type.equals("") && ai.Upload == 0)
									{
										files.add(ai);
									}
								}
								// Upload tip
								if (reg.Upload == 0)
								{
									int tip_id = web.submitTip(reg.UniqueId, tip, attributes, AppAdaptation.getAdaptation(getString(R.string.app_dir)));
									// -1 means the submit failed. The registration keeps Upload ==
									// 0 and is retried on the next run.
									if (tip_id != -1)
									{
										reg.TipId = tip_id;
										da.updateRegistrationUpload(reg.RId, reg.TipId);
										for (AttributeInfo ai : attributes)
										{
											da.updateRegistrationValueUpload(reg.RId, ai.AttributeId);
										}
									}
								}
								// Upload filer
								for (AttributeInfo file : files)
								{
									// Uses reg.TipId, which is set just above after a successful
									// submit, so the files of a new tip can go up in the same
									// pass. Files use reg.adaptation, while the tip uses the
									// adaptation for app_dir.
									if (web.submitFile(reg.UniqueId, reg.TipId, reg.DataDictionaryId, reg.FeatureId, file, reg.adaptation))
									{
										da.updateRegistrationValueUpload(reg.RId, file.AttributeId);
									}
								}
								// reg.Upload is the value loaded at the start of the run and is
								// never changed in this loop. A registration is therefore deleted
								// at the earliest on the run after the store reports it as
								// uploaded. For example, run 1 submits the tip and all files; run
								// 2, two minutes later, loads Upload == 1 with empty lists and
								// deletes it; run 3 finds nothing and cancels the alarm.
								if (reg.Upload == 1 && files.size() == 0 && attributes.size() == 0)
								{
									Utils.log("Alt er ok slet " + reg.RId);
									da.deleteRegistration(reg.RId);
								}

							}

							// Cancel, then rebuild with the same request code 999 and the same
							// intent, so only one retry alarm is pending. RTC_WAKEUP lets the
							// alarm wake the device, and it broadcasts to BorgertipReceiver with
							// the TRY_UPLOAD category.
							AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
							am.cancel(m_PendingIntentUpload);
							Intent intentAlarm = new Intent(getBaseContext(), BorgertipReceiver.class);
							intentAlarm.addCategory("dk.evbefen.borgertip.TRY_UPLOAD");
							m_PendingIntentUpload = PendingIntent.getBroadcast(getBaseContext(), 999, intentAlarm, 0);
							Calendar c = Calendar.getInstance();
							c.add(Calendar.MINUTE, 2);
							Utils.log("Alarm set for " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND));
							am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), m_PendingIntentUpload);
						}
						else
						{
							// With nothing left to upload, the retry cycle stops.
							Utils.log("INTET AT UPLOADE, STOPPER");
							AlarmManager am = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
							am.cancel(m_PendingIntentUpload);
						}
						Intent intent = new Intent("dk.evbefen.borgertip.TRY_UPLOAD_OK");
						sendBroadcast(intent);
					}
					catch (Exception ex)
					{
						// On any exception the retry is scheduled the same way, so a network error
						// leads to another attempt two minutes later.
						Utils.log(ex.toString());
						Intent intent = new Intent("dk.evbefen.borgertip.TRY_UPLOAD_FAILED");
						sendBroadcast(intent);
						AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						am.cancel(m_PendingIntentUpload);
						Intent intentAlarm = new Intent(getBaseContext(), BorgertipReceiver.class);
						intentAlarm.addCategory("dk.evbefen.borgertip.TRY_UPLOAD");
						m_PendingIntentUpload = PendingIntent.getBroadcast(getBaseContext(), 999, intentAlarm, 0);
						Calendar c = Calendar.getInstance();
						c.add(Calendar.MINUTE, 2);
						Utils.log("Alarm set for " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND));
						am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), m_PendingIntentUpload);
					}

				}
			}
		};
		thread.start();
	}

	/**
	 * Saves a registration built from the current selections and the stored attribute values, then
	 * calls tryUpload, which starts its own thread. SUBMIT_OK is sent right after that thread
	 * starts, so it confirms the local save, not the upload.
	 */
	private void submit(final Intent intent)
	{
		Thread thread = new Thread() {

			@Override
			public void run()
			{
				try
				{
					Utils.log("SUBMIT-->");
					DataAccess da = new DataAccess(getBaseContext());

					UserInfo user = da.getUser();
					String reg = "BorgerTip Android";

					if (user != null)
					{
						// A saved user with a non-empty Code is tagged "MedarbejderTip Android".
						// Everyone else, including the case of no saved user, stays "BorgerTip
						// Android".
						if (!user.Code.equals(""))
						{
							reg = "MedarbejderTip Android";
						}
					}

					String unique_id = da.getSavedUniqueId();
					int dd = da.getSelectedDataDictionary();
					int fid = da.getSelectedFeature().FeatureId;
					ArrayList<AttributeInfo> attributes = da.getAttributeValues();

					TipInfo tip = new TipInfo();
					tip.Accuracy = intent.getStringExtra("ACCURACY");
					tip.CustomerId = Integer.parseInt(getBaseContext().getString(R.string.customer_id));
					tip.DataDictionaryId = dd;
					tip.FeatureId = fid;
					tip.RegistrationSource = reg;
					// Missing LONGITUDE or LATITUDE extras default to 0.
					tip.X = intent.getDoubleExtra("LONGITUDE", 0);
					tip.Y = intent.getDoubleExtra("LATITUDE", 0);
					// The returned id links each attribute value below to this registration.
					int r_id = da.addRegistration(unique_id, tip.Accuracy, tip.CustomerId, tip.DataDictionaryId, tip.FeatureId, tip.RegistrationSource, tip.X, tip.Y, getString(R.string.app_dir));

					for (AttributeInfo ai : attributes)
					{
						da.addRegistrationValue(r_id, ai.AttributeId, ai.AttributeNameMapped, ai.Type, ai.Value);
					}

					tryUpload();
					Intent intent = new Intent("dk.evbefen.borgertip.SUBMIT_OK");
					sendBroadcast(intent);
				}
				catch (Exception ex)
				{
					Utils.log(ex.toString());
					Intent intent = new Intent("dk.evbefen.borgertip.SUBMIT_FAILED");
					sendBroadcast(intent);
				}
			}
		};
		thread.start();
	}

	/**
	 * Looks up house numbers for the MUNICIPALITY and STREET ids (each defaults to -1). It uses
	 * the same SEARCH_OK and SEARCH_FAILED actions and the same shared result list as search, so
	 * listeners read GlobalState.SearchResult after SEARCH_OK.
	 */
	private void searchStreet(final Intent intent)
	{
		Thread thread = new Thread() {

			@Override
			public void run()
			{
				try
				{
					int municipality = intent.getIntExtra("MUNICIPALITY", -1);
					int street = intent.getIntExtra("STREET", -1);
					Utils.log("Søger efter vej " + municipality + " " + street);
					WebAccess web = new WebAccess(m_context);
					String response = web.searchHouseNumbers(municipality, street);
					JSONArray results = new JSONArray(response);
					// Cleared only after the response has parsed as a JSON array, so a response
					// that is not an array leaves the previous results in place.
					GlobalState.SearchResult.clear();
					for (int i = 0; i < results.length(); i++)
					{
						JSONObject item = results.getJSONObject(i);
						AddressInfo ai = new AddressInfo();
						ai.Geometry = item.getString("Geometry");
						ai.Id = item.getString("Id");
						ai.Identification = item.getString("Identification");
						ai.Type = item.getInt("Type");
						GlobalState.SearchResult.add(ai);
					}
					Intent intent = new Intent("dk.evbefen.borgertip.SEARCH_OK");
					sendBroadcast(intent);
				}
				catch (Exception ex)
				{
					Utils.log(ex.toString());
					Intent intent = new Intent("dk.evbefen.borgertip.SEARCH_FAILED");
					sendBroadcast(intent);
				}
			}
		};
		thread.start();
	}

	/**
	 * Searches addresses for the QUERY text. When the land resource is "sv", it searches with the
	 * customer's standard data dictionary id. Otherwise it searches with the search_filter code,
	 * which falls back to 0 if the resource is not a number.
	 */
	private void search(final Intent intent)
	{
		Thread thread = new Thread() {

			@Override
			public void run()
			{
				try
				{
					String query = intent.getStringExtra("QUERY");
					Utils.log("Søger efter " + query);
					WebAccess web = new WebAccess(m_context);
					
					int filterCode = 0;
					try
					{
						filterCode = Integer.parseInt(getString(R.string.search_filter));
					}
					catch (Exception ex)
					{
						// No valid filter configured, search without filter
					}
					
					String response = "";
					// Switching on a String needs Java 7 or later.
					switch (getString(R.string.land))
					{
					case "sv":
						DataAccess da = new DataAccess(getBaseContext());
						int ddid = da.getCustomerInfo().DataDictionaryStd;
						response = web.searchAddressSV(query, ddid);
						break;
					default:
						response = web.searchAddress(query, filterCode);
						break;	
					}
					
					JSONArray results = new JSONArray(response);
					GlobalState.SearchResult.clear();
					for (int i = 0; i < results.length(); i++)
					{
						JSONObject item = results.getJSONObject(i);
						AddressInfo ai = new AddressInfo();
						ai.Geometry = item.getString("Geometry");
						ai.Id = item.getString("Id");
						ai.Identification = item.getString("Identification");
						ai.Type = item.getInt("Type");
						GlobalState.SearchResult.add(ai);
					}
					Intent intent = new Intent("dk.evbefen.borgertip.SEARCH_OK");
					sendBroadcast(intent);
				}
				catch (Exception ex)
				{
					Utils.log(ex.toString());
					Intent intent = new Intent("dk.evbefen.borgertip.SEARCH_FAILED");
					sendBroadcast(intent);
				}
			}
		};
		thread.start();
	}

	/**
	 * Reads an asset as ISO-8859-1 text in chunks of 1024 chars. On any error, such as a missing
	 * asset, it logs and returns "", and the caller goes on to parse that.
	 */
	private String readFile(String filename)
	{
		String content = "";
		try
		{
			InputStream is = getAssets().open(filename);
			InputStreamReader stream = new InputStreamReader(is, "iso-8859-1");
			StringBuilder c = new StringBuilder();
			char[] data = new char[1024];
			int nRead = 0;
			while ((nRead = stream.read(data, 0, data.length)) != -1)
			{
				for (int i = 0; i < nRead; i++)
				{
					c.append(data[i]);
				}
			}
			content = c.toString();
			stream.close();
		}
		catch (Exception ex)
		{
			Utils.log(ex.toString());
		}

		return content;
	}

	/**
	 * Makes sure a unique id exists, then replaces the stored customer info, features, attributes
	 * and attribute values with the bundled asset data. It selects the standard dictionary and
	 * then starts checkVersion. No INITIALIZE_OK is sent; success shows up as the CHECK_VERSION_*
	 * broadcast. GlobalState.Upgraded is set as soon as checkVersion's thread starts, not when it
	 * finishes.
	 */
	private void initialize()
	{
		Thread thread = new Thread() {

			@Override
			public void run()
			{
				Utils.log("Henter nyt unikt id og indlæser data");
				try
				{
					DataAccess da = new DataAccess(getBaseContext());

					if (da.getSavedUniqueId().equals(""))
					{
						da.updateSavedUniqueId();
					}

					String customerJson = readFile("customer_info.json");
					CustomerInfo ci = ObjectParser.parseCustomerInfo(customerJson);
					// Forcing version 1 makes any server version above 1 count as newer. For
					// example, a server version of 3 gives 1 < 3 and triggers a refresh, while a
					// server version of 1 does not.
					ci.Version = 1;
					da.updateCustomerInfo(ci.Image, ci.ImageSmall, ci.Link, ci.DataDictionaryStd, ci.DataDictionaryAdm, ci.Version);

					da.deleteFeatures();
					da.deleteAttributes();
					da.deleteAttributeValues();

					String feature_std = readFile("features_std.json");
					String feature_adm = readFile("features_adm.json");

					// The dictionary ids come from string resources, not from customer_info.json;
					// a non-numeric value throws and ends in INITIALIZE_FAILED.
					int dd_std = Integer.parseInt(getBaseContext().getString(R.string.data_dictionary_id_std));
					int dd_adm = Integer.parseInt(getBaseContext().getString(R.string.data_dictionary_id_adm));

					updateContent(dd_std, ObjectParser.parseFeatures(dd_std, feature_std));
					updateContent(dd_adm, ObjectParser.parseFeatures(dd_adm, feature_adm));

					da.setSelectedDataDictionary(dd_std);

					checkVersion();

					GlobalState.Upgraded = true;
				}
				catch (Exception ex)
				{
					Utils.log(ex.toString());
					Intent intent = new Intent("dk.evbefen.borgertip.INITIALIZE_FAILED");
					sendBroadcast(intent);
				}
			}
		};
		thread.start();
	}

	/**
	 * Writes the features for one dictionary and then each feature's attributes under the same
	 * dictionary id. It deletes nothing, so callers clear the old rows first. Exceptions propagate
	 * to the caller's catch.
	 */
	private void updateContent(int data_dictionary_id, ArrayList<FeatureInfo> features) throws Exception
	{
		DataAccess da = new DataAccess(getBaseContext());
		da.updateFeatures(data_dictionary_id, features);
		for (FeatureInfo fi : features)
		{
			da.updateAttributes(data_dictionary_id, fi.Attributes);
		}
	}

	/**
	 * Registers the push device token on every run, which may be null, before comparing versions.
	 * If the server version is higher, it refetches the customer info and both feature lists and
	 * reselects the dictionary. Both branches report CHECK_VERSION_OK. A failure sends
	 * CHECK_VERSION_FAILED without logging.
	 */
	private void checkVersion()
	{
		Thread thread = new Thread() {

			@Override
			public void run()
			{
				try
				{
					Utils.log("Tjekker version");
					WebAccess web = new WebAccess(m_context);
					DataAccess da = new DataAccess(getBaseContext());

					String unique_id = da.getSavedUniqueId();
					int customer_id = Integer.parseInt(getBaseContext().getString(R.string.customer_id));

					CustomerInfo localCi = da.getCustomerInfo();
					int localVersion = localCi.Version;
					int remoteVersion = web.getCustomerVersionNumber(unique_id, customer_id);

					Utils.log("lokal " + localVersion + " remote " + remoteVersion);
					
					GCMBorgertip gcm = new GCMBorgertip();
					String device_token = gcm.getDeviceToken(getApplicationContext());
					Utils.log("device_token " + (device_token != null ? "received" : "null"));
					web.registerDeviceToken(unique_id, device_token);

					if (localVersion < remoteVersion)
					{
						CustomerInfo ci = web.getCustomerInfoNoImage(unique_id, customer_id);
						da.updateCustomerInfo(ci.Image, ci.ImageSmall, ci.Link, ci.DataDictionaryStd, ci.DataDictionaryAdm, ci.Version);
						// Both lists are fetched before the local features and attributes are
						// deleted, so a failed fetch leaves the old content intact.
						ArrayList<FeatureInfo> featuresStd = web.getFeatures(unique_id, ci.DataDictionaryStd);
						ArrayList<FeatureInfo> featuresAdm = web.getFeatures(unique_id, ci.DataDictionaryAdm);
						da.deleteFeatures();
						da.deleteAttributes();
						
						updateContent(ci.DataDictionaryStd, featuresStd);
						updateContent(ci.DataDictionaryAdm, featuresAdm);
						
						// Same rule as updateProfile: a user with a non-empty Code gets the admin
						// dictionary, and no user or an empty code gets the standard one.
						UserInfo user = da.getUser();
						if (user != null)
						{
							if (user.Code.equals(""))
							{
								da.setSelectedDataDictionary(ci.DataDictionaryStd);
							}
							else
							{
								da.setSelectedDataDictionary(ci.DataDictionaryAdm);
							}
						}
						else
						{
							da.setSelectedDataDictionary(ci.DataDictionaryStd);
						}
						Intent intent = new Intent("dk.evbefen.borgertip.CHECK_VERSION_OK");
						sendBroadcast(intent);
					}
					else
					{
						Intent intent = new Intent("dk.evbefen.borgertip.CHECK_VERSION_OK");
						sendBroadcast(intent);
					}
				}
				catch (Exception ex)
				{

					Intent intent = new Intent("dk.evbefen.borgertip.CHECK_VERSION_FAILED");
					sendBroadcast(intent);
				}
			}
		};
		thread.start();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Utils.log("Service started");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Utils.log("Service stopped");
	}

	/**
	 * Returns null because the service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

}
