/*
 * Builds a people-search form and hands the chosen filters back to its caller as result extras.
 * onCreate reads the previous filters from the launching Intent, fills the spinners and pushes the
 * values into the views with setViews. Cities, universities and the longer country lists are
 * fetched on background threads through KApplication.session, and their callbacks update the views
 * on the UI thread. Typing a hometown starts a debounced city search, and the noAllowSearchCity
 * flag stops the search when the text was set by code. Search gathers the view state with
 * readValues, builds a short summary label and returns RESULT_OK (-1) with every value.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvaza.kate.api.City;
import com.elvaza.kate.api.Country;
import com.elvaza.kate.session.Callback;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

import su.ynd.kate81.R;

public class SearchParamsActivity extends BaseActivity {
	/**
	 * Most spinners keep a blank entry at position 0 meaning "not set", so a position p maps to
	 * list index p - 1.
	 */
	private Spinner sp_country, sp_univers, sp_sex, sp_status, sp_birth_day, sp_birth_month, sp_birth_year;
	private AutoCompleteTextView ed_hometown;
	private Spinner sp_from_ago, sp_to_ago;
	private CheckBox cb_only_online, cb_only_photo;
	private Spinner sp_sort;
	private EditText ed_religion, ed_company, ed_position;
	private Button btn_search, btn_clear, btn_cancel;
	/**
	 * These mirror the form. onCreate fills them from Intent extras that default to 0, readValues
	 * overwrites them, and getDataIntentFromValues sends them back under the same keys.
	 */
	private Integer sort = null;
	private Integer city = null;
	private Integer country = null;
	private long univer = 0;
	private String hometown = null;
	private Integer university_country = null;
	private Integer university = null;
	private Integer university_year = null;
	private Integer sex = null;
	private Integer status = null;
	private Integer age_from = null;
	private Integer age_to = null;
	private Integer birth_day = null;
	private Integer birth_month = null;
	private Integer birth_year = null;
	private Integer online = null;
	private Integer has_photo = null;
	private Integer school_country = null;
	private Integer school_city = null;
	private Integer school = null;
	private Integer school_year = null;
	private String religion = null;
	private String company = null;
	private String position = null;
	private int current_year;
	/**
	 * Static, so the downloaded country list and its loaded flags outlive this activity and are
	 * reused the next time the form opens.
	 */
	public static ArrayList<Country> countries = new ArrayList<Country>();
	private ArrayList<City> cities = new ArrayList<City>();
	public static boolean countries_loaded = false;
	public static boolean full_countries_loaded = false;
	/**
	 * Universities of the selected city, also static, so setViews can preselect univer from a list
	 * loaded earlier.
	 */
	static ArrayList<City> univers = new ArrayList<City>();
	// spinner positions of the "more countries" item before and after the first load
	public static int c1=4;
	public static int c2=18;

	/**
	 * Lower-cased hometown text used as the city filter. It is static, so it is kept between
	 * openings of the form until clearValues runs or the activity starts without an Intent.
	 */
	private static String city_query = null;
	private String label_for_button = null;

	private Handler handler = new Handler();
	/**
	 * True while the hometown text was set by code, so the debounced search runnable returns at
	 * once instead of querying cities.
	 */
	private boolean noAllowSearchCity = true;
	/**
	 * Set only by the debounced search, so the city drop-down opens for typed text and not when a
	 * country change reloads the list.
	 */
	private boolean showDropDown = false;

    /**
     * Lets the keyboard's search action on the hometown field submit the form, just like the
     * Search button.
     */
    private TextView.OnEditorActionListener action_listener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
    			onSearch();
    			return true;
            }
            return false;
        }
    };

	private OnClickListener cancel_OnClickListerer = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		finish();
    	}
	};

    private OnClickListener clear_OnClickListerer = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Resets the fields, then pushes the reset values back into the views, which also
    		// hides the hometown field because country becomes position 0.
    		clearValues();
    		setViews();
    	}
	};

    private OnClickListener search_OnClickListener = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		onSearch();
    	}
	};

	private OnItemSelectedListener sp_country_listener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(final AdapterView<?> parentView, View selectedItemView, int position, long id) {
			// Picking the trailing "more countries" row starts a download instead of choosing a
			// country. Level 0 is the first load and level 1 the full list; any other row reloads
			// the cities for that country.
			if(!(countries_loaded)  && position==c1){

				loadCountries(0);
			}
			else if(countries_loaded && !full_countries_loaded && position==c2){
				loadCountries(1);
			}
			else{
				showDropDown = false;
				loadCitiesByCountry(position);
			}
			// Runs after every selection so the hometown field hides when the blank country row is
			// chosen.
			checkCityVisibility();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parentView) {

		}
	};

	private OnItemClickListener ed_hometown_click_listener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Keeps the chosen text as the query, so a later country reload filters cities by it.
			city_query = ed_hometown.getText().toString().toLowerCase(); // for check

			// A filtered list uses CitySpinnerAdapter, whose row id is taken as the city id. The
			// plain name list has no ids, so the typed text is matched by name and the first equal
			// name wins. With no match, city stays at the 0 the text watcher set.
			if (ed_hometown.getAdapter() != null && ed_hometown.getAdapter() instanceof CitySpinnerAdapter) { // filtered for text and clicked in drop down item.
				city = (int) id;
			} else {
				for (City city_ : cities) {
					if (city_query.equals(city_.name.toLowerCase())) {
						city = (int) city_.cid;
						break;
					}
				}
			}

			// Set after the selection has replaced the text, so the search runnable posted by the
			// text watcher finds the flag true and does nothing.
			noAllowSearchCity = true;
			showHideUniver();
			downloadUnivers();
		}
	};

	private TextWatcher ed_hometown_watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		// Any edit drops the resolved city id and hides the university box. The id is restored
		// only by choosing a drop-down item or by showCityByCodeFromIntent.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			city = 0;
			showHideUniver();
			noAllowSearchCity = false;
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Each change re-posts the search, so only the last change in a burst of typing starts
			// a query.
			startHandlerDialogsSearch();
		}
	};

	private Runnable startCitySearchRunnable = new Runnable() {
		@Override
		public void run() {
			// Can fire after the activity closes because a posted runnable is not removed in
			// onDestroy.
			if(isFinishing()) return;
			if(noAllowSearchCity) return;
			city_query = ed_hometown.getText().toString().toLowerCase();
			showDropDown = true;
			loadCitiesByCountry(sp_country.getSelectedItemPosition());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_params_layout);
		setHeaderTitle(R.string.label_search_parameters);
		btn_search = (Button)findViewById(R.id.btn_search);
		btn_search.setOnClickListener(search_OnClickListener);
		btn_clear = (Button)findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(clear_OnClickListerer);
		btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(cancel_OnClickListerer);
		Intent intent = getIntent();
		// Each missing extra reads as 0 or null, which the view code treats as "not set".
		if (intent!=null)
		{
			sort = intent.getIntExtra("com.elvaza.kate.sort", 0);
			city = intent.getIntExtra("com.elvaza.kate.city", 0);
			country = intent.getIntExtra("com.elvaza.kate.country", 0);
			univer = intent.getLongExtra("univer", 0);
			hometown = intent.getStringExtra("com.elvaza.kate.hometown");
			university_country = intent.getIntExtra("com.elvaza.kate.university_country", 0);
			university = intent.getIntExtra("com.elvaza.kate.university", 0);
			university_year = intent.getIntExtra("com.elvaza.kate.university_year", 0);
			sex = intent.getIntExtra("com.elvaza.kate.sex", 0);
			status = intent.getIntExtra("com.elvaza.kate.status", 0);
			age_from = intent.getIntExtra("com.elvaza.kate.age_from", 0);
			age_to = intent.getIntExtra("com.elvaza.kate.age_to", 0);
			birth_day = intent.getIntExtra("com.elvaza.kate.birth_day", 0);
			birth_month = intent.getIntExtra("com.elvaza.kate.birth_month", 0);
			birth_year = intent.getIntExtra("com.elvaza.kate.birth_year", 0);
			online = intent.getIntExtra("com.elvaza.kate.online", 0);
			has_photo = intent.getIntExtra("com.elvaza.kate.has_photo", 0);
			school_country = intent.getIntExtra("com.elvaza.kate.school_country", 0);
			school_city = intent.getIntExtra("com.elvaza.kate.school_city", 0);
			school = intent.getIntExtra("com.elvaza.kate.school", 0);
			school_year = intent.getIntExtra("com.elvaza.kate.school_year", 0);
			religion = intent.getStringExtra("com.elvaza.kate.religion");
			company = intent.getStringExtra("com.elvaza.kate.company");
			position = intent.getStringExtra("com.elvaza.kate.position");
		} else {
			// Without an Intent the static query left by an earlier opening is discarded.
			city_query = null;
		}
		sp_sort = (Spinner)findViewById(R.id.sp_sort);
		sp_country = (Spinner)findViewById(R.id.sp_country);
		sp_country.setOnItemSelectedListener(sp_country_listener);
		sp_univers = (Spinner)findViewById(R.id.univer);
		ed_hometown = (AutoCompleteTextView)findViewById(R.id.ed_hometown);
		ed_hometown.setOnItemClickListener(ed_hometown_click_listener);
		ed_hometown.addTextChangedListener(ed_hometown_watcher);
		ed_hometown.setOnEditorActionListener(action_listener);
		sp_sex = (Spinner)findViewById(R.id.sp_sex);
		sp_status = (Spinner)findViewById(R.id.sp_status);
		sp_from_ago = (Spinner)findViewById(R.id.sp_from_ago);
		sp_to_ago = (Spinner)findViewById(R.id.sp_to_ago);
		cb_only_online = (CheckBox)findViewById(R.id.cb_only_online);
		cb_only_photo = (CheckBox)findViewById(R.id.cb_only_photo);
		sp_birth_day = (Spinner)findViewById(R.id.sp_birth_day);
		sp_birth_month = (Spinner)findViewById(R.id.sp_birth_month);
		sp_birth_year = (Spinner)findViewById(R.id.sp_birth_year);
		ed_religion = (EditText)findViewById(R.id.ed_religion);
		ed_company = (EditText)findViewById(R.id.ed_company);
		ed_position = (EditText)findViewById(R.id.ed_position);
		Calendar calendar = Calendar.getInstance();
		current_year = calendar.get(Calendar.YEAR);
		// The order matters: the views must be found first, the spinners need adapters before
		// setViews selects positions, and the selected country decides whether the hometown field
		// shows.
		fillCountries();
		fillSpinners();
		setViews();
		checkCityVisibility();
	}

	private void fillCountries() {

		// Before any download, only three built-in countries are kept and no adapter is set here.
		// Once a download has happened, the spinner is rebuilt from the downloaded list.
		if(!countries_loaded && !full_countries_loaded){

			countries.clear();
			Country country_0 = new Country();
			country_0.cid = 1;
			country_0.name = getString(R.string.label_russia);
			Country country_1 = new Country();
			country_1.cid = 2;
			country_1.name = getString(R.string.label_ukraine);
			Country country_2 = new Country();
			country_2.cid = 3;
			country_2.name = getString(R.string.label_belarus);
			countries.add(country_0);
			countries.add(country_1);
			countries.add(country_2);			
		}
		else {
			fillCountriesSpinner();
		}
	}
		
	private void fillCountriesSpinner() {
		int cou = 0;
		final int arrayLength;
		// Builds a blank row, then one row per country, then a "more countries" row unless the
		// full list is loaded. For example, 20 countries that are not yet full give 22 rows: 0 is
		// blank, 1 to 20 are names and 21 is "more", matching c2 = 20 + 1.
		if(full_countries_loaded){
			arrayLength = countries.size() + 1;
			cou = 1;
		}
		else{
			arrayLength = countries.size() + 2;
			cou = 2;
		}

		String[] countriesArray = new String[arrayLength];
		countriesArray[0] = "";
		for (int i=1; i<=arrayLength - cou; i++)
			countriesArray[i] = countries.get(i-1).name;
		if(!full_countries_loaded) countriesArray[arrayLength-1] = getString(R.string.label_more_countries);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countriesArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_country.setAdapter(adapter);
	}

	/**
	 * Replaces the list even with null or empty input, so choosing no country leaves no
	 * suggestions.
	 */
	private void fillCities(ArrayList<City> new_cities) {
		cities.clear();
		if (new_cities != null && new_cities.size() > 0) {
			cities.addAll(new_cities);
		}
		fillCitiesSpinner(TextUtils.isEmpty(city_query));
	}

	/**
	 * With no query, every name goes into a plain adapter and the text view does its own
	 * filtering. With a query, the server-filtered cities go into CitySpinnerAdapter, whose row
	 * ids the click listener reads as city ids.
	 */
	private void fillCitiesSpinner(boolean showAll) {
		if(showAll){
			String[] citiesArray = new String[cities.size()];
			for (int i=0; i<citiesArray.length; i++)
				citiesArray[i] = cities.get(i).name;
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, citiesArray);
			ed_hometown.setAdapter(adapter);
		}
		else{
			CitySpinnerAdapter adapter = new CitySpinnerAdapter(this, R.layout.city_spinner_dropdown_item, cities);
			ed_hometown.setAdapter(adapter);
		}
		if(showDropDown && cities.size() > 0) ed_hometown.showDropDown();
	}

	private void fillSpinners() {
		
		fillCitiesSpinner(true);
		
		// Position k stands for age 13 + k, so positions 1 to 67 give ages 14 to 80. setViews and
		// readValues convert with the same offset of 13.
		String[] ageArray = new String[68];
		ageArray[0] = "";
		for (int i=0; i<ageArray.length-1; i++)
			ageArray[i+1] = String.valueOf(14 + i);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ageArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_from_ago.setAdapter(adapter);
		sp_to_ago.setAdapter(adapter);
		
		// If current_year is Y, the array has Y - 1913 entries and position k stands for year Y -
		// 13 - k. Position 1 is Y - 14 and the last is 1901, which is the mapping setViews and
		// readValues use.
		String[] yearArray = new String[current_year - 1913];
		yearArray[0] = "";
		for (int i=0; i<yearArray.length-1; i++)
			yearArray[i+1] = String.valueOf(current_year - 14 - i);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, yearArray);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_birth_year.setAdapter(adapter2);

		// Positions 1 to 12 are month names in the default locale, so a position equals the month
		// number.
		String[] monthArray = new String[13];
		monthArray[0] = "";
		for (int i=0; i<monthArray.length-1; i++)
			monthArray[i+1] = getMonth(i + 1);
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, monthArray);
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_birth_month.setAdapter(adapter3);

		// Positions 1 to 31 equal the day of the month.
		String[] dayArray = new String[32];
		dayArray[0] = "";
		for (int i=0; i<dayArray.length-1; i++)
			dayArray[i+1] = String.valueOf(i + 1);
		ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dayArray);
		adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_birth_day.setAdapter(adapter4);
		
		fillUniversSpinner();
	}

	/**
	 * month is 1-based: 1 gives the first entry of getMonths().
	 */
	public String getMonth(final int month) {
        return new DateFormatSymbols().getMonths()[month-1];
    }

	private void onSearch()
	{
		// The label reads religion, company and the age fields, so it must be built after
		// readValues has refreshed them.
		readValues();
		setLabelForButton();
		setResult(-1, getDataIntentFromValues());
		finish();
	}


	private void downloadUnivers() {
		// Without a resolved city id there is nothing to query, and the existing university list
		// is left as it is.
		if (city == null || city == 0)
			return;

		new Thread(() ->
				KApplication.session.getUniversities(city, new Callback(this) {
							@Override
							public void ready(Object result) {
								if (isFinishing()) return;
								// The result replaces the static list before the spinner is
								// rebuilt on the UI thread.
								univers = (ArrayList) result;
								runOnUiThread(() -> fillUniversSpinner());
							}
						}, SearchParamsActivity.this))
				.start();
	}

	private void showHideUniver(){
		View univer_container = findViewById(R.id.univer_container);
		// University choice is offered only while a concrete city id is resolved.
		univer_container.setVisibility(city != null && city != 0 ? View.VISIBLE : View.GONE);
	}

	private void fillUniversSpinner() {
		// With no universities the spinner loses its adapter, so it shows nothing rather than a
		// lone blank row.
		if(univers.size() == 0){
			sp_univers.setAdapter(null);
			return;
		}
		String[] univerArray = new String[univers.size()+1];
		univerArray[0] = "";
		for (int i=1; i<univerArray.length; i++)
			univerArray[i] = univers.get(i-1).name;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, univerArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_univers.setAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		// Releases the debounce handler and runnable as the activity is destroyed.
		handler = null;
		startCitySearchRunnable = null;
		super.onDestroy();
	}

	private void startHandlerDialogsSearch(){
		handler.removeCallbacks(startCitySearchRunnable);
		// Cancels any pending search and waits one second of quiet before querying.
		handler.postDelayed(startCitySearchRunnable, 1000);
	}
	
	private Intent getDataIntentFromValues() {
		Intent intent = new Intent();
		intent.putExtra("com.elvaza.kate.sort", sort);
		intent.putExtra("com.elvaza.kate.city", city);
		intent.putExtra("com.elvaza.kate.country", country);
		intent.putExtra("univer", univer);
		intent.putExtra("com.elvaza.kate.hometown", hometown);
		intent.putExtra("com.elvaza.kate.university_country", university_country);
		intent.putExtra("com.elvaza.kate.university", university);
		intent.putExtra("com.elvaza.kate.university_year", university_year);
		intent.putExtra("com.elvaza.kate.sex", sex);
		intent.putExtra("com.elvaza.kate.status", status);
		intent.putExtra("com.elvaza.kate.age_from", age_from);
		intent.putExtra("com.elvaza.kate.age_to", age_to);
		intent.putExtra("com.elvaza.kate.birth_day", birth_day);
		intent.putExtra("com.elvaza.kate.birth_month", birth_month);
		intent.putExtra("com.elvaza.kate.birth_year", birth_year);
		intent.putExtra("com.elvaza.kate.online", online);
		intent.putExtra("com.elvaza.kate.has_photo", has_photo);
		intent.putExtra("com.elvaza.kate.school_country", school_country);
		intent.putExtra("com.elvaza.kate.school_city", school_city);
		intent.putExtra("com.elvaza.kate.school", school);
		intent.putExtra("com.elvaza.kate.school_year", school_year);
		intent.putExtra("com.elvaza.kate.religion", religion);
		intent.putExtra("com.elvaza.kate.company", company);
		intent.putExtra("com.elvaza.kate.position", position);

		// A summary for the caller's button, built by setLabelForButton and not read back in
		// onCreate.
		intent.putExtra("com.elvaza.kate.label_for_button", label_for_button);
		return intent;
	}

	private void checkCityVisibility() {
		boolean isShow = sp_country.getSelectedItemPosition() > 0 ? true : false;
		ed_hometown.setVisibility(isShow ? View.VISIBLE : View.GONE);
		// Clearing the text fires the text watcher, which also resets city to 0.
		if (!isShow)
			ed_hometown.setText(null);
	}

	private void showCityByCodeFromIntent() {
		// Runs only once, on the first cities result, to turn the incoming city id into the
		// visible city name.
		firstForCity = false;
		Integer city = getIntent().getIntExtra("com.elvaza.kate.city", 0);
		if (city != null && city > 0 && cities.size() > 0) {
			for (City ct : cities) {
				if (Integer.valueOf((int) ct.cid) == city.intValue()) {
					ed_hometown.setText(ct.name);
					// Set after setText because the watcher zeroes city. noAllowSearchCity is then
					// raised so the pending debounced search stays idle.
					this.city = city;
					noAllowSearchCity = true;
					showHideUniver();
					break;
				}
			}

		}
	}

	private void loadCitiesByCountry(final int position) {
		// Position 0 is the blank row, so no country and no cities. Otherwise row p maps to
		// countries index p - 1.
		if (position <= 0) {
			fillCities(null);
			return;
		}
		final int cid = getCountryByPosition(position - 1);
		final String query = !TextUtils.isEmpty(city_query) ? city_query : null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				KApplication.session.getCitiesByCountry(cid, query, cities_callback, SearchParamsActivity.this);
			}
		}).start();
	}

	private boolean firstForCity = true;
	/**
	 * Fills the city list on the UI thread. Only the first result also tries to show the city
	 * passed in by the Intent.
	 */
	private Callback cities_callback = new Callback(this) {
		@Override
		public void ready(final Object result) {
			final ArrayList<City> new_cities = (ArrayList<City>) result;
			if (isFinishing()) return;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fillCities(new_cities);
					if (firstForCity) {
						showCityByCodeFromIntent();
					}
				}
			});
		}
	};

	private Callback countries_callback = new Callback(this) {
		@Override
		public void ready(Object result) {
			showProgressBar(false);
			ArrayList<Country> newcountries = (ArrayList<Country>) result;
			if (newcountries != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						countries.clear();
						countries.addAll(newcountries);
						// The first download marks the short list as loaded and moves the "more"
						// row to the end of the new list. The second marks the list as full, so no
						// "more" row follows.
						if (!countries_loaded && !full_countries_loaded) {
							countries_loaded = true;
							c2 = newcountries.size() + 1;				
						} else if (countries_loaded && !full_countries_loaded) {
							full_countries_loaded = true;
						}
						// The static list and flags are updated even if the activity is closing;
						// only the view work is skipped.
						if (isFinishing()) return;
						fillCountries();
						disableCountriesSpinner(false);
						// Reopens the country list, now rebuilt, so the user can pick from it
						// straight away.
						performClickCountriesSpinner();
					}
				});

			} else {
				// With no result the spinner is re-enabled and keeps its old rows.
				runOnUiThread(() -> disableCountriesSpinner(false));
			}
		}

		@Override
		public void error(Throwable ex) {
			showProgressBar(false);
			runOnUiThread(() -> disableCountriesSpinner(false));
			super.error(ex);
		}
	};

	private void loadCountries(final int need_full) {
		// The spinner stays disabled until a callback answers, which blocks a second download from
		// starting meanwhile.
		showProgressBar(true);
		disableCountriesSpinner(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String query = null;
				KApplication.session.getCountriesByCode(need_full, query, countries_callback, SearchParamsActivity.this);
			}
		}).start();
	}
	
	private void setViews() {
		sp_sort.setSelection(sort);
		// Fires the country listener, which loads cities. The first load then calls
		// showCityByCodeFromIntent.
		sp_country.setSelection(getCountryPosition());
		ed_hometown.setText(hometown);
		// Raised after setText because setText fires the watcher, which clears the flag; this
		// keeps the programmatic text from starting a city search.
		noAllowSearchCity = true;
		sp_sex.setSelection(sex);
		sp_status.setSelection(status);
		// Inverse of readValues: age a is stored at position a - 13, and year y at position
		// current_year - 13 - y.
		sp_from_ago.setSelection((age_from>0) ? age_from-13 : 0);
		sp_to_ago.setSelection((age_to>0) ? age_to-13 : 0);
		sp_birth_day.setSelection((birth_day>0) ? birth_day : 0);
		sp_birth_month.setSelection((birth_month>0) ? birth_month : 0);
		sp_birth_year.setSelection((birth_year>0) ? current_year-13-birth_year : 0);
		cb_only_online.setChecked((1 == online));
		cb_only_photo.setChecked((1 == has_photo));
		ed_religion.setText(religion);
		ed_company.setText(company);
		ed_position.setText(position);
		showHideUniver();
		if (univer!=0)
		{
			// The static list holds no blank row, so the matching index is shifted by one.
			for (City city : univers)
				if (city.cid==univer)
				{
					sp_univers.setSelection(univers.indexOf(city)+1);
				}
		}
	}
	
	private void clearValues() {
		sort = 0;
		country = 0;
		univer = 0;
		city = 0;
		hometown = null;
		sex = 0;
		status = 0;
		age_from = 0;
		age_to = 0;
		birth_day = 0;
		birth_month = 0;
		birth_year = 0;
		online = 0;
		has_photo = 0;
		religion = null;
		company = null;
		position = null;
		label_for_button = null;
		// Also clears the static query, so the next city load is not filtered.
		city_query = null;
	}
	
	private void readValues() {
		sort  = sp_sort.getSelectedItemPosition();
		// The blank row gives position -1, for which getCountryByPosition returns 0.
		country=getCountryByPosition(sp_country.getSelectedItemPosition()-1);
		// A university is kept only while a city is resolved and a non-blank row is chosen. Row p
		// maps to univers index p - 1.
		if (0==city || sp_univers.getSelectedItemPosition()<=0)
			univer = 0;
		else
			univer = univers.get(sp_univers.getSelectedItemPosition()-1).cid;
		if (ed_hometown.getVisibility() != View.VISIBLE) {
			city = 0;
			hometown = null;
		} else {
			// Free text is sent only when no city id was resolved; a resolved city is sent by id
			// alone.
			hometown = city != 0 ? null : ed_hometown.getText().toString();
		}
		sex = sp_sex.getSelectedItemPosition();
		status = sp_status.getSelectedItemPosition();
		age_from = (sp_from_ago.getSelectedItemPosition()>0) ? sp_from_ago.getSelectedItemPosition()+13 : 0;
		age_to = (sp_to_ago.getSelectedItemPosition()>0) ? sp_to_ago.getSelectedItemPosition()+13 : 0;
		birth_day = (sp_birth_day.getSelectedItemPosition()>0) ? sp_birth_day.getSelectedItemPosition() : 0;
		birth_month = (sp_birth_month.getSelectedItemPosition()>0) ? sp_birth_month.getSelectedItemPosition() : 0;
		birth_year = (sp_birth_year.getSelectedItemPosition()>0) ? current_year-13-sp_birth_year.getSelectedItemPosition() : 0;
		online = cb_only_online.isChecked() ? 1 : 0;
		has_photo = cb_only_photo.isChecked() ? 1 : 0;
		religion = ed_religion.getText().toString();
		company = ed_company.getText().toString();
		position = ed_position.getText().toString();
	}

	private int getCountryByPosition(final int position) {
		// Any index outside the list, such as -1 from the blank row, yields 0, meaning no country.
		if(countries.size() > 0 && position < countries.size() && position > -1)
			return (int)countries.get(position).cid;
		return 0;
	}

	private int getCountryPosition() {
		if(country != null && country > 0 && countries.size() > 0){
			int i = 0;
			for (Country country_ : countries) {
				// Returns index + 1 to skip the blank row, and 0 when the country is unset or not
				// in the current list.
				if((int)country_.cid == country) return i + 1;
				i++;
			}
		}
		return 0;
	}

	/**
	 * Forms "Country", "City" or "Country, City" from the spinner and hometown text, then adds ",
	 * ..." when any other filter is set. Sex, status and sort do not count toward the ellipsis.
	 */
	private void setLabelForButton(){
		label_for_button = null;
		if(country!=null && country > 0){
			for (Country country : countries) {
				if((int)country.cid == this.country){
					label_for_button = country.name;
					break;
				}
			}
		}
		String city = ed_hometown.getText().toString();
		if(Helper.isNotEmpty(city)){
			if(label_for_button != null)
				label_for_button += ", " + city;
			else
				label_for_button = city;
		}

		// The ellipsis is added only to a label that already has a country or city, so a label
		// made of other filters alone stays null.
		if ((Helper.isNotEmpty(label_for_button)) && (Helper.isNotEmpty(religion) || Helper.isNotEmpty(position) || Helper.isNotEmpty(company) || 0 < online || 0 < has_photo
				|| 0 < age_from || 0 < age_to || 0 < birth_day || 0 < birth_month || 0 < birth_year))
			label_for_button = label_for_button.concat(", ...");
	}

	private void disableCountriesSpinner(final boolean disable){
		// The callbacks can call this after the countries download, so it returns early when the
		// spinner is not there.
		if(sp_country == null) return;
		sp_country.setEnabled(!disable);
	}

	private void performClickCountriesSpinner(){
		if(sp_country == null) return;
		// Delayed by 300 ms so the spinner opens after its new adapter is set.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				sp_country.performClick();
			}
		}, 300);
	}
}
