package ru.bratenex.ikaeasy;

import android.app.Application;
import android.text.TextWatcher;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;

import ru.bratenex.ikaeasy.models.Report;
import ru.bratenex.ikaeasy.models.Storage;
import ru.bratenex.ikaeasy.models.httpConnection;
import ru.bratenex.ikaeasy.models.jsonConnection;

/**
 * Класс приложения, хранит общее состояние и выполняет запросы к серверу
 */
public class App extends Application {
	
	/* коды ошибок
	 */
	public final static int ERROR_LOADING     = 1; 
	public final static int ERROR_TIMEOUT      = 2; 
	public final static String APP_VERSION = "0.56";
	public static Document LastDocument;
	/* разделитель для float, в Германии - ","
	 */ 
	public static String DecimalPoint = ".";
	/* адрес текущего мира
	 */
	public static String WORLD_URL = ""; 
	/* логин пользователя
	 */
	public static String USER_LOGIN = "";
	/* адрес хоста
	 */
	public static String HOST_URL = "";
	/* модификция тела для работы с ним в различных функциях
	 */
	public static String NOW_BODY = ""; 
	/* id тела последней полученной страницы
	 */
	public static String LAST_BODY = ""; 
	/* последний полученный ответ
	 */
	public static String LastResponse = ""; 
	/* сохранённый отчёт
	 */
	private static String REPORT = null;
	/* переменные с ID науки
	 */
	public static int[] SCIENCES = {0,0,0,0}; 

	
	
	
	private String[] resumeAction = {"0"};
	private String[] CityInfo = new String[6];
	private String Referer = "";
	
	private Map<String, Map<String, String>> Cookie = new HashMap<String, Map<String, String>>();
	public Boolean SCIENCES_GETTED = false;
	public Boolean need_show_error_dialog = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * One-shot read: the stored action is returned and reset to {"0"}, so a second call gets "0".
	 */
	public String[] getResumeAction() { 
		String[] r = this.resumeAction;
		this.resumeAction = new String[]{"0"};
		return r; 
	}
	
	public String[] getCityInfo() { return this.CityInfo; }
	public void setCityInfo(String[] info){ this.CityInfo = info; }
	public void clearCookie() { this.Cookie   =  new HashMap<String, Map<String, String>>(); }

	/* общая функция соединения с интернетом, сохраняет куки и реферер, id тела страницы записывает в LAST_BODY
	 */
	public Storage getResponse(String URL, Map<String, String> data, Boolean AT_EXECUTE, int URL_TASK, Boolean EXECUTE_ERROR){
		httpConnection inet = new httpConnection();
		Connection.Response res = inet.getResponse(URL, data, this.Referer, this.Cookie);
		
		if (res!=null) {
			this.Cookie = inet.getCookie(res);
			// записываем последний реферал
			if (URL.contains("ikariam.com"))
				this.Referer = URL;
		}

		Storage storage = new Storage();
		storage.setError(inet.getErrors());
		storage.setQuery(URL, data);
		storage.setParams(AT_EXECUTE, URL_TASK, EXECUTE_ERROR);
		storage.setDocument(res!=null?inet.getDocument(res):null);
		
		String bodyid = "";
		if (storage.getDocument()==null)
			bodyid = "";
		else {
			bodyid = storage.getDocument().select("body").attr("id");
		}
		
		if (bodyid==null) bodyid = "";
		App.LAST_BODY = bodyid;
		
		return storage;
	}

	public Storage getResponseJSON(String URL, String data, Boolean AT_EXECUTE, int URL_TASK, Boolean EXECUTE_ERROR){
		jsonConnection inet = new jsonConnection();
		String res = inet.getResponse(URL, data, this.Referer, this.Cookie);
		// The JSON path updates only cookies; the referer and LAST_BODY are left untouched.
		if (res != null)
			this.Cookie = inet.getCookie();
		
		Storage storage = new Storage();
		storage.setError(inet.getErrors());
		storage.setQuery(URL, data);
		storage.setParams(AT_EXECUTE, URL_TASK, EXECUTE_ERROR);
		storage.setContent(res);
		storage.setIsJSON();
		
		return storage;
	}

	
	public void setResumeAction(String[] action) {
		this.resumeAction = action;		
	}
	
	/**
	 * Strips every separator except the current decimal point. With ".", the input "12,546 213"
	 * becomes "12546213", while "1.5" stays as it is.
	 */
	public static String deleteSeparate(String s){
		String sep = "., '";
		sep = sep.replace(App.DecimalPoint,"");
		return s.replaceAll("(["+sep+"]+)","");
	}

	/** A typed amount; more than an int holds counts as the most, for the caller to clamp. */
	public static int parseAmount(String s){
		try { return Integer.parseInt(s); } catch (NumberFormatException e) { return Integer.MAX_VALUE; }
	}

	/**
	 * Gives the field this watcher in place of the one an earlier call gave it (kept as its tag
	 * under R.id.edit), so a rebound or reloaded field runs one watcher.
	 */
	public static void replaceTextWatcher(TextView field, TextWatcher watcher){
		field.removeTextChangedListener((TextWatcher) field.getTag(R.id.edit));
		field.setTag(R.id.edit, watcher);
		field.addTextChangedListener(watcher);
	}

	/**
	 * Repeats until target is gone, so new occurrences created by a replacement are replaced too.
	 * For example, "a    b" with "  "→" " ends as "a b".
	 */
	public static String replace_all(String input, String target, String replacement){
		while(input.contains(target))
			input = input.replace(target, replacement);
		return input;
	}
	
	/* сокращение числа для экрана: 12546 --> 12,546, 12.546.213 --> 12,546k
	 */
	public static String updateIntForScreen(String instr){
		String res = App.deleteSeparate(instr);

		if (res.length() > 3){
			if (res.length() <= 6)
				res = res.substring(0, res.length() - 3) + "," + res.substring(res.length() - 3);
			else
				res = res.substring(0, res.length() - 6) + "," + res.substring(res.length() - 6, res.length() - 3) + "k";
		}
		return res;
	}

	/**
	 * REPORT stays null when Report gives none. Otherwise the class and function names are
	 * appended as URL-encoded parameters.
	 */
	public static void saveReport(String classname, String funcname) {
		App.REPORT = Report.getReport();
		if (App.REPORT != null)
			App.REPORT += "&class="+URLEncoder.encode(classname)+"&function="+URLEncoder.encode(funcname);		
	}
	
	/**
	 * One-shot read: the report is handed out once and then cleared.
	 */
	public static String getReport() {
		String res = App.REPORT;
		App.REPORT = null;
		return res;
	}
}
