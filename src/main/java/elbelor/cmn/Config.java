/*
 * Keeps every application setting in one JavaFX TreeItem tree, addressed by case-insensitive key
 * paths split on slash or backslash, and exposes it through the single instance returned by
 * getInstance. Construction reads build version data, converts two legacy properties files, merges
 * the JSON config file and then registers defaults. Loaded values therefore survive, while type,
 * default and description come from code. Typed setters and getters store everything as text and
 * use the item type as a guard, returning the caller's fallback on a mismatch. Load and Save merge
 * by each item's lastUpdated time, so the newer side of each key wins. The legacy XML and
 * properties readers feed the same setters and then delete their source files.
 */
package elbelor.cmn;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Rectangle;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import elbelor.etc.Pair;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.util.EtcUtil;
import elbelor.util.JsonUtil;
import elbelor.util.XmlUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**        
* 개별 form에서 담당하지 않는 전체 설정을 관리. 단일 클래스로 생성됨.  
*        
*/
public class Config
{
	// add logger
	protected Logger log = LoggerFactory.getLogger( this.getClass() );

	/**   
	* version information.
	*/
	String version;
	/**
	 * Set together with version by readVersionInfo from the manifest or the properties file,
	 * holding the raw patch text as read.
	 */
	String version_patch;
	/**
	 * Raw build stamp, expected as yyyyMMddHHmmss. When no version source can be read it becomes
	 * the text "unknown", which getBuildDateString then returns unchanged.
	 */
	String builddate;
	/**
	 * Free text taken from the version source. It becomes an empty string when no source is found
	 * or reading fails.
	 */
	String version_description;

    /**
     * return application version
     * @return version string
    */
	public String getVersion() 
	{
		// Four dot-joined parts built by readVersionInfo. String.format prints a missing attribute
		// as null inside the string. The fallback when no source exists is 0.0.0.0.
		return version;
	}

	/**
     * return application version patch
     * @return version patch string
    */
	public String getVersionPatch() 
	{
		return version_patch;
	}

	/**
     * return application build date.
     * the format is yyyyMMddHHmmss, we can get date with getBuildDateString method
     * @return build date string
     * @see getBuildDateString
    */
	public String getBuildDate() 
	{
		// Returns the stamp exactly as read, with no parsing or validation.
		return builddate;
	}

	/**
     * return application build date.
     * the format is ISO-8601 (LocalDateTime.toString), or the raw build date if parsing fails
     * @return build date string
    */
	public String getBuildDateString()
	{
		try
		{
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern( "yyyyMMddHHmmss" , Locale.ENGLISH );
			// Only a 14-digit stamp parses here. The fallback text "unknown" or a null builddate
			// throws and falls through to the catch, and the raw stamp is returned after it.
			LocalDateTime dateTime = LocalDateTime.parse( builddate , formatter );
			// LocalDateTime.toString gives ISO text such as yyyy-MM-ddTHH:mm:ss, and leaves out
			// the seconds part entirely when seconds are zero, giving only HH:mm.
			return dateTime.toString();
		}
		catch( Exception e )
		{
			// Logged at trace level and otherwise ignored; callers still get a string back.
			log.trace( "build date parsing failed." , e );
		}

		return getBuildDate();
	}

	/**
	* Not found / null value.
	*/
	final String NOTFOUND = "_NOT_FOUND_";
	/**
	 * The "no value" marker. It is the defvalue of every new ConfigItem and what getValue reports
	 * for the root or a null value. It is also the default the short setter overloads pass, which
	 * setValue reads as "keep the existing default". NOTFOUND above is reported instead when a key
	 * path does not resolve.
	 */
	public final static String NOVALUE = "_NO_VALUE_";

	/**
	* Configuration value data type, object.
	*/
    protected class ConfigItem
	{
		/**
		 * A new item starts as a string item with an empty value, a NOVALUE default and a fixed
		 * early timestamp, so any timestamped JSON entry merged into it wins in
		 * fromJson_recursive.
		 */
		ConfigItem(String parkey) { key = parkey; }
        /**
         * Holds one path segment, not the full path. An empty key marks an invalid node, which
         * toJson drops together with its whole subtree.
         */
        public String key = "";
        /**
         * Guards the typed getters: each getX returns its fallback unless this matches, even when
         * the text would parse as that type.
         */
        ConfigItemType type = ConfigItemType.typeString;
		/**
		 * Stored as text for every type. Booleans are TRUE or FALSE, numbers use Integer or Double
		 * toString, and fonts and colors are four comma-separated parts.
		 */
		public String value = "";
		public String description = "";
		/**
		 * Stays NOVALUE for items set through the short setter overloads, which is how
		 * getStringDefault can report null for them.
		 */
		public String defvalue = NOVALUE;
		/**
		 * The merge clock. fromJson_recursive overwrites this item only with a strictly later
		 * timestamp, and setValue moves it only when some field actually changed.
		 */
		public LocalDateTime lastUpdated = LocalDateTime.of(2000,1,1,0,0,0);

		/* checks if the node item is valid or not */
		boolean isValid()
		{
			// Only the exact empty key fails. A whitespace-only key still counts as valid here.
			if( key.compareTo("") == 0 )
				return false;
			else
				return true;
		}

		/* checks if the node item has neither value nor default value */
		boolean isEmpty()
		{
			// An item with an empty value and a NOVALUE default is written to JSON as a bare key,
			// without type, description or timestamp. Intermediate path nodes created by the
			// setters fall into this case.
			if( value.compareTo("") == 0 && defvalue.compareTo(NOVALUE) == 0 )
				return true;
			else
				return false;
		}

		/**
		* Creates a true value if two items are the same
		* @return true is the two objects are equal
		*/
		@Override
		public boolean equals(Object o) 
		{
			if (this == o) return true;
			if (!(o instanceof ConfigItem)) return false;
			ConfigItem item = (ConfigItem) o;
			// Equality uses the exact, case-sensitive key only. Value, type and position in the
			// tree are ignored, so same-named leaves under different parents compare equal. Tree
			// lookups use KeyMatcher, not equals.
			if (Objects.equals(key, item.key)) return true;
			return false;
		}

		/**
		* Creates a hash code based on its key.
		* @return a hash code
		*/
		@Override
		public int hashCode() 
		{
			// Hashes the key alone, so it stays consistent with equals.
			return Objects.hash(key);
		}

		public String toString()
		{
			// Builds debug text such as "k=v, Type:typeString, Def:_NO_VALUE_, ...". Nothing in
			// this class parses it back.
			StringJoiner sj = new StringJoiner(", ");
			sj.add(key+"="+value);
			sj.add("Type:"+type);
			sj.add("Def:"+defvalue);
			sj.add("Desc:"+description);
			sj.add("Modified:"+lastUpdated);
			return sj.toString();
		}
	}

	/**
	* Key matching predicate.
	*/
    protected static class KeyMatcher implements Predicate<TreeItem<ConfigItem>> 
	{
        /**
         * Trimmed once at construction, and the tree key is trimmed on each test, so " Zoom "
         * matches a stored "zoom". Inner spaces are kept and must match.
         */
        private final String key;

        public KeyMatcher(String key) 
		{
			// 양쪽 좌우 space 문자는 허용하지 않는다
            this.key = key.trim();
        }

        /**
         * Null tree items and items without a ConfigItem never match. An empty segment, as
         * produced by a doubled separator in "a//b", matches any child, so a lookup takes the
         * first child at that level.
         */
        @Override
        public boolean test(TreeItem<ConfigItem> item) 
		{
			if( item == null || item.getValue() == null || key == null )
				return false;
			// 빈 문자열 match, item이 none일경우 처리에서 사용
			if( key.equals("") )
				return true;
			// key는 대소문자 구별 하지 않는다
			return key.equalsIgnoreCase(item.getValue().key.trim());
		}
    }

	/**
	 * Configuration data type
	 */
	public enum ConfigItemType 
	{
        /**
         * Returned by getType for missing keys and for the root. fromJson_recursive also assigns
         * it when a saved type name is not one of these constants. No typed getter accepts it.
         */
        typeUnknown,
        typeString, 
        /**
         * The JSON stores these constant names and reads them back with valueOf. Renaming a
         * constant therefore turns saved items of that type into typeUnknown on the next load.
         */
        typeBoolean,
        typeInt,
		typeDouble,
		typeFont,
		typeColor
    }

	/**
	 * Root of the whole tree; its own item is keyed "root". A key that splits into no segments,
	 * such as "/", resolves to this node, which the getters report as NOVALUE or typeUnknown.
	 */
	protected TreeItem<ConfigItem> rootItem = new TreeItem<ConfigItem>(new ConfigItem("root"));
	
	/**
	 * Created eagerly during class initialization, so the constructor's file reads and legacy file
	 * deletions happen the first time Config is used.
	 */
	private static final Config instance = new Config();

	/**
	 * Order matters. The legacy properties are converted first. The JSON file is then merged over
	 * them by timestamp. initDefault runs last, so it only adds keys still missing and refreshes
	 * type, default and description on the rest.
	 */
	private Config()
	{
		
		// read build info to display about dialog
		readVersionInfo();

		// Built with backslash separators. Where backslash is not the path separator, the exists
		// checks in both readers fail and nothing is read.
		String configBusPropertiesPath = System.getProperty("user.dir") + "\\plugin\\BreastUS\\config";
		// Each reader stores its properties under bus/ocr/area and deletes the file after reading
		// it, so a second start finds nothing to convert.
		LoadLegacy_bus_lengthtextareaProperties(configBusPropertiesPath + "\\LengthTextArea.properties");
		LoadLegacy_bus_positiontextareaProperties(configBusPropertiesPath + "\\PositionTextArea.properties");

		// legacy file 변환이 된후에 최신 config를 read
		Load(getDefaultConfigPath());

		// Runs after Load so that values read from the file are kept rather than overwritten by
		// defaults.
		initDefault();
	}

	public static Config getInstance()
	{
		// No lazy creation: returns the instance built during class initialization.
		return instance;
	}

	/**
	* get the path of the configuration json file.
	* @return config json file path.
	*/
	protected String getDefaultConfigPath()
	{
		// Path.endsWith compares whole name elements, so a parent folder named "xplugin" does not
		// count. Example: a working directory of <base>/plugin/<name> gives <base>/config.json.
		Path currentPath = Paths.get(System.getProperty("user.dir"));
		Path parentPath = currentPath.getParent();
		if( parentPath != null && parentPath.endsWith("plugin") && parentPath.getParent() != null )
			currentPath = parentPath.getParent();
		// Tested against the same parent after the plugin rule. When it matches, it replaces that
		// result with a sibling folder of the working directory named by the literal below.
		if( parentPath != null && parentPath.endsWith("mview_with_plugins_jdk17") )
			currentPath= Paths.get( parentPath.toString() , "mview");

		// Joined with a forward slash, which both java.io and NIO accept on Windows as well.
		return currentPath.toAbsolutePath().toString() + "/config.json";
	}

	/**
	* set the default value manually.
	*/
	protected void initDefault()
	{
		// common server 항목
		setDefaultValue( "common/server/Login_Report/connect" , 		ConfigItemType.typeString , 	"http://192.168.0.202:7393" 	,	"Login과 BUS Report를 저장하는 server에 연결하기 위한 connect string" );
		// Each call adds the key if it is missing. If the key is present, the stored value is
		// normally kept, while type, default and description are overwritten, so editing a
		// description here changes it in the next saved file.
		setDefaultValue( "common/server/AI_OCR/connect"	, 				ConfigItemType.typeString , 	"http://192.168.10.227:3000"	,	"AI와 OCR api를 호출하는 server에 연결하기 위한 connect string" );
		setDefaultValue( "common/server/PACS/connect" , 				ConfigItemType.typeString , 	"http://192.168.10.227:13486"	,	"mPACS server에 연결하기 위한 connect string" );
		setDefaultValue( "common/server/PACS/aetitle" , 				ConfigItemType.typeString , 	"MVIEW"	,	"mPACS server에 연결하기 위한 AE-Title" );

		// The description defines a small grammar: entries are separated by commas, and an entry
		// containing '=' lists alternatives separated by '|' with a trailing '|'. This class
		// stores the string as is and never parses it.
		setDefaultValue( "common/dicom/type/modality" , 				ConfigItemType.typeString , 	"All,US,MG,CT,MR,OT"	,	"mView studylist search등에서 사용할 modality type ','로 구분. multi-search항목은 '|'로 구분. 끝에도 '|' 추가" );
		setDefaultValue( "common/dicom/type/bodypart" , 				ConfigItemType.typeString , 	"All,breast=breast|mammography|,흉부,thyroid,chest,neck,head"	,	"mView studylist search등에서 사용할 bodypart type ','로 구분. multi-search항목은 '|'로 구분. 끝에도 '|' 추가" );

		setDefaultValue( "common/sendscu/lastqrn" , 					ConfigItemType.typeString , 	""	,	"DiCOM File Upload시 최근에 선택한 Server" );
		
		setDefaultValue( "common/certification/type" , 					ConfigItemType.typeString , 	"none"	,	"signgate : KICA 한국정보인증 library, 계속 추가 예정" );
		setDefaultValue( "common/application/mode" , 					ConfigItemType.typeString , 	"Normal"	,	"Normal : 정상 모드, ClinicalTrial : 임상 시험용 모드, 계속 추가 예정" );
		setDefaultValue( "common/passwordRegex" , 						ConfigItemType.typeString , 	"lengthOver8,upperAndLower,number,specialSymbol"	,	"비밀번호 변경 정규 표현식. lengthOver8,upperAndLower,number,specialSymbol은 각각 8자 이상, 대소문자포함, 숫자포함, 특수기호 포함을 의미. 각 내용을 삭제/추가함으로써 실제 설정에 반영" );
		
		// mView login 항목.
		setDefaultValue( "mView/login/lastuser" , 						ConfigItemType.typeString , 	""	,	"Last login user" );
		setDefaultValue( "mView/login/lastpassword" , 					ConfigItemType.typeString , 	""	,	"Last login password" );
		// Registered as typeInt, so getInt parses it. Per its description, a value of 0 turns the
		// check off.
		setDefaultValue( "mView/login/usertimeout" , 					ConfigItemType.typeInt , 		"0"	,	"이 시간동안 마우스 클릭 이벤트가 없으면 logout. 단위 분, 0일때는 검사하지 않음" );
		setDefaultValue( "mView/login/checksessiontime" , 				ConfigItemType.typeInt , 		"10"	,	"session이 살아 있는지 체크. 단위 분, 0일때는 검사하지 않음" );

		// mView geometry 항목.
		setDefaultValue( "mView/geometry/dualwndstart" , 				ConfigItemType.typeBoolean , 	"FALSE"	,	"Dual window로 시작할지 여부" );
		setDefaultValue( "mView/geometry/instance1/position" , 			ConfigItemType.typeString , 	""	,	"mView stage position. 종료시마다 저장되는 stage의 위치 및 상태(Full/iconic 등등)" );
		setDefaultValue( "mView/geometry/instance2/position" , 			ConfigItemType.typeString , 	""	,	"dual instance 등에서 사용하는 mView stage position. 종료시마다 저장되는 stage의 위치 및 상태(Full/iconic 등등)" );
				
		// mView server 항목.
		setDefaultValue( "mView/mviewserver/db/connect" , 				ConfigItemType.typeString , 	"jdbc:sqlserver://192.168.0.202:1433;DatabaseName=mView_mPacs"	,	"MPACS server에 연결하기 위한 connect string" );
		setDefaultValue( "mView/mviewserver/db/user" , 					ConfigItemType.typeString , 	"sa"	,	"MPACS server에 연결하기 위한 user id" );
		setDefaultValue( "mView/mviewserver/db/password" , 				ConfigItemType.typeString , 	"<MVIEW_DB_PASSWORD>"	,	"MPACS server에 연결하기 위한 user password" );
		setDefaultValue( "mView/iviewserver/db/connect" , 				ConfigItemType.typeString , 	"jdbc:sqlserver://192.168.0.222:1433;DatabaseName=mView"	,	"iView server에 연결하기 위한 connect string" );
		setDefaultValue( "mView/iviewserver/db/user" , 					ConfigItemType.typeString , 	"sa"	,	"iView server에 연결하기 위한 user id" );
		setDefaultValue( "mView/iviewserver/db/password" , 				ConfigItemType.typeString , 	"<IVIEW_DB_PASSWORD>"	,	"iView server에 연결하기 위한 user password" );
		setDefaultValue( "mView/qrservice/localaet" , 					ConfigItemType.typeString , 	"MVIEW"	,	"StorageServive Local AE Title" );
		// typeInt, so getInt reads it. The typeString counters further down return the getInt
		// fallback instead.
		setDefaultValue( "mView/qrservice/localport" , 					ConfigItemType.typeInt , 		"13485"	,	"StorageServive Local AE Port" );

		setDefaultValue( "mView/iviewserver/smb/enable" , 				ConfigItemType.typeBoolean , 	"TRUE"	,	"iview pulling시 smb 사용 여부" );
		setDefaultValue( "mView/iviewserver/smb/path" , 				ConfigItemType.typeString , 	"\\\\192.168.0.222"	,	"iView smb 경로" );
				
		// qrscp.
		setDefaultValue( "mView/qrscp/lastqrn" , 						ConfigItemType.typeString , 	"Unknown"	,	"Last Access QR SCP" );

		// file cache항목.
		setDefaultValue( "mView/file/cache/dir" , 						ConfigItemType.typeString , 	"c:\\pacsdata"	,	"File Cache Repository : image cache directory" );
		setDefaultValue( "mView/file/cache/shortsave" , 				ConfigItemType.typeString , 	"Short_Sav"	,		"File Cache Repository : 최근 data 저장 경로" );
		setDefaultValue( "mView/file/cache/longsave" , 					ConfigItemType.typeString , 	"Long_Sav"	,		"File Cache Repository : 오래된 data 저장 경로" );
		setDefaultValue( "mView/file/cache/middlesave" , 				ConfigItemType.typeString , 	""	,	"File Cache Repository : short/long 사이 중간 기간 data 저장 경로" );
				
		// OCR capture pid 항목.
		setDefaultValue( "mView/ocr/capture/pid/x" , 					ConfigItemType.typeInt , 	"0"	,		"OCR Capture Topleft의 x 값" );
		setDefaultValue( "mView/ocr/capture/pid/y" , 					ConfigItemType.typeInt , 	"0"	,		"OCR Capture Topleft의 y 값" );
		// These four defaults equal the fallbacks in getCapturePidRc, so a missing or unparsable
		// entry gives the same rectangle either way.
		setDefaultValue( "mView/ocr/capture/pid/w" , 					ConfigItemType.typeInt , 	"1920"	,	"OCR Capture width 값" );
		setDefaultValue( "mView/ocr/capture/pid/h" , 					ConfigItemType.typeInt , 	"1080"	,	"OCR Capture height 값" );
		setDefaultValue( "mView/ocr/capture/pid/targetprogram" , 		ConfigItemType.typeString , 	""	,	"OCR Capture Target Program" );
		setDefaultValue( "mView/ocr/capture/pid/targetprocess" , 		ConfigItemType.typeString , 	""	,	"OCR Capture Target Progress" );
	
		// search파라메터 항목.
		setDefaultValue( "mView/search/studydate" , 					ConfigItemType.typeString , 	"All" 	,	"Search : Study date" );
		setDefaultValue( "mView/search/modality" , 						ConfigItemType.typeString , 	"All" 	,	"Search : Modality" );
		setDefaultValue( "mView/search/bodypart" , 						ConfigItemType.typeString , 	"All" 	,	"Search : Body part" );
		setDefaultValue( "mView/search/physicianname" , 				ConfigItemType.typeString , 	"" 		,	"Search : Physician name" );
		setDefaultValue( "mView/search/patientname" , 					ConfigItemType.typeString , 	"" 		,	"Search : Patient name" );
		setDefaultValue( "mView/search/patientid" , 					ConfigItemType.typeString , 	"" 		,	"Search : Patient ID" );
		setDefaultValue( "mView/search/operatorname" , 					ConfigItemType.typeString , 	"" 		,	"Search : Operator name" );
		setDefaultValue( "mView/search/fromto" , 						ConfigItemType.typeString , 	"" 		,	"Search : Study date from ~ to" );


		// hotkey 항목.
		setDefaultValue( "mView/hotkey/select" , 						ConfigItemType.typeString , 	(new Hotkey(KeyCode.F2)).toString() 	,		"Hotkey : Select" );
		setDefaultValue( "mView/hotkey/zoom" , 							ConfigItemType.typeString , 	(new Hotkey(KeyCode.F3)).toString() 	,		"Hotkey : Zoom" );
		// The last key segment contains a space. KeyMatcher trims only the ends, so callers must
		// spell "zoom fit" with the inner space.
		setDefaultValue( "mView/hotkey/zoom fit" , 						ConfigItemType.typeString , 	(new Hotkey(KeyCode.F3 , false , false , true)).toString() 	,		"Hotkey : Pan" );
		setDefaultValue( "mView/hotkey/pan" , 							ConfigItemType.typeString , 	(new Hotkey(KeyCode.F4)).toString() 	,		"Hotkey : Pan" );

		// mview 항목
		setDefaultValue( "mView/toolbar/zoomfit" , 						ConfigItemType.typeBoolean , 	"TRUE"	,	"Zoom fit의 여부" );
		
		setDefaultValue( "mView/dcm/cell/showruler" , 					ConfigItemType.typeBoolean , 	"FALSE"	,	"show/hide ruler" );
		setDefaultValue( "mView/dcm/cell/mgThumbnail" , 				ConfigItemType.typeBoolean , 	"FALSE"	,	"use thumbnail while panning MG" );
		setDefaultValue( "mView/mpr/3d/defaultcamera" , 				ConfigItemType.typeString , "" 	,	"3d pane의 View position별 default camera view position & up vector" );
		setDefaultValue( "mView/mpr/cell/showruler" , 					ConfigItemType.typeBoolean , "TRUE"	,	"show/hide ruler" );

		// last path 항목.
		setDefaultValue( "mView/lastpath/dicomattribute" , 				ConfigItemType.typeString , ""	,	"DicomAttribute dialog에서 가장 마지막에 열었던 Folder 경로" );
		setDefaultValue( "mView/lastpath/convert" , 					ConfigItemType.typeString , ""	,	"convert dialog에서 가장 마지막에 열었던 Folder 경로" );
		setDefaultValue( "mView/lastpath/exportstl" , 					ConfigItemType.typeString , ""	,	"export to stl operation에서 가장 마지막에 열었던 Folder 경로" );
		setDefaultValue( "mView/lastpath/seg3d" , 						ConfigItemType.typeString , ""	,	"seg3d save/load에서 가장 마지막에 열었던 Folder 경로" );
		setDefaultValue( "mView/lastpath/exportreportpdf" , 			ConfigItemType.typeString , ""	,	"buss report to pdf에서 가장 마지막에 열었던 Folder 경로" );
		setDefaultValue( "mView/lastpath/lastopendir" , 				ConfigItemType.typeString , ""	,	"mView Open Files / Open Dirs에서 가장 마지막에 열었던 Folder 경로" );
		setDefaultValue( "mView/lastloaded" , 							ConfigItemType.typeString , ""	,	"mView에서 가장 마지막에 열었던 patient worklist + 경로 문자열" );

		// enable/disable item
		setDefaultValue( "mView/operation/enable/exportsegmentation" , 		ConfigItemType.typeBoolean , "FALSE"	,	"BUS에서 Segmentation을 그리고 Segmentation png를 Export 하는 기능을 사용할지 여부" );
		setDefaultValue( "mView/operation/enable/breastextraction" , 		ConfigItemType.typeBoolean , "FALSE"	,	"Annotation / Measure에서 3D breast model을 위한 polyline3d의 사용과 그려진 polyline3d를 이용하여 breast surface model을 export하는 기능을 사용할지 여부" );
		setDefaultValue( "mView/operation/enable/segmentation3d" , 			ConfigItemType.typeBoolean , "TRUE"		,	"MammouS2 data의 loading시 MPR view에 3D를 표시하고, 각 MPR 평면에서 mass를 표시하여 3d Report를 만드는 기능을 사용할지 여부" );

		// stack animation speed 항목
		setDefaultValue( "mView/stackanimation/speed" , 			ConfigItemType.typeInt , "20"	,	"Stack animation speed (20~1500) 단위 ms" );

		// overlay 항목. 폰트 및 글자 색상 설정
		setDefaultValue( "mView/overlay/font" , 					ConfigItemType.typeFont , font2str(Font.font("SansSerif", FontWeight.NORMAL, FontPosture.REGULAR, 11)) 	, "Overlay text를 표시하는 폰트" );
		// color2str(Color.WHITE) yields "1.0,1.0,1.0,1.0", which is red, green, blue and opacity
		// as str2color expects. The font default above is stored as family,name,style,size, with
		// the size written as 11.0.
		setDefaultValue( "mView/overlay/textcolor" , 				ConfigItemType.typeColor , color2str(Color.WHITE)	,	"Overlay text의 글자 색상" );

		// 시작시 서버를 check할지 여부. PACS server, AI server, Login server, Database, Session 등을 체크하여 상태를 표시한다.
		setDefaultValue( "mView/checkServer" , 						ConfigItemType.typeBoolean , "FALSE"	,	"PACS server, AI server, Login server, Database, Session 등을 체크하여 상태를 표시한다" );

		// BUS position 항목
		setDefaultValue( "bus/diagnosis/leftbreast"			,		ConfigItemType.typeString , "L"			,	"Position에서 Left breast를 나타내는 기호 ex)L4-2-1" );
		setDefaultValue( "bus/diagnosis/rightbreast"		,		ConfigItemType.typeString , "R"			,	"Position에서 Right breast를 나타내는 기호 ex)R4-2-1" );
		setDefaultValue( "bus/diagnosis/basesplittext"		,		ConfigItemType.typeString , "-"			,	"Position에서 split을 나타내는 기호 ex)L4-2-1" );
		setDefaultValue( "bus/diagnosis/ocrparsingmethod"	,		ConfigItemType.typeString , "medicalpark"	,	"Position parsing 방법. type에 따라 다른 방식으로 ocr position string을 parsing함" );

		setDefaultValue( "bus/diagnosis/direction"			,		ConfigItemType.typeString , ""			,	"Position에서 방향을 나타내는 기호 ex)L4-2-1" );
		setDefaultValue( "bus/diagnosis/distance"			,		ConfigItemType.typeString , ""			,	"Position에서 거리를 나타내는 기호 ex)L4-2-1" );
		setDefaultValue( "bus/diagnosis/sizeblank"			,		ConfigItemType.typeBoolean , "TRUE"		,	"grouping시 size가 비어있는 data는 grouping 정보에서 제외 할 지 여부" );
		setDefaultValue( "bus/diagnosis/deletePositionPattern" ,	ConfigItemType.typeString , "E,ASP,OP SCAR",	"Position에서 parsing할 때 제외 할 문자열" );
		
		// BUS diagnosis 항목.
		// true / false
		setDefaultValue( "bus/diagnosis/autorun" , 					ConfigItemType.typeBoolean , "FALSE"	,	"자동으로 diagnosis를 수행할 지 여부" );

		// typeInt, which is why the legacy BreastRadius and default_breast imports store it
		// through setValue with typeInt instead of setString.
		setDefaultValue( "bus/diagnosis/breastradius" , 						ConfigItemType.typeInt , 		"6"	,	"breast의 반지름" );
		setDefaultValue( "bus/diagnosis/autocropnewversion" ,					ConfigItemType.typeBoolean , "FALSE"	,	"autocrop 함수를 새 버전의 함수로 사용 여부" );
		
		// Malignancy / BI-RADS / Benign / Malignant
		setDefaultValue( "bus/diagnosis/displaymode" ,					ConfigItemType.typeString , Enums.AIResultDisplayMode.BIRADs.toString() 	, 	"Malignancy, BI-RADS, Benign / Malignant" );
		
		// BUS의 AI검출 결과를 나타내는 방법
		// showBoth cf)보기----Segmentation, Show Grad-CAM 모두선택
		// showSegmentation cf)보기----Segmentation 만 선택
		// showGradCam cf)보기----Show Grad-CAM
		// showNone cf)보기----모두 미선택
		setDefaultValue( "bus/diagnosis/showairesulttype" ,				ConfigItemType.typeString , "showBoth"	,	"AI 결과를 보여주는 방식, showBoth/showSegmentation/showGradCam/showNone 중 하나의 값. cf)bus/diagnosis/gradCamVisibility" );

		// false일 경우 BUS의 Show Grad-CAM 체크박스 기능 자체를 숨겨 사용 불가능하게 함. cf)bus/diagnosis/showairesulttype
		setDefaultValue( "bus/diagnosis/gradCamVisibility" ,			ConfigItemType.typeBoolean , "FALSE"	,	"false일 경우 BUS의 Show Grad-CAM 체크박스 기능 자체를 숨겨 사용 불가능하게 함. cf)bus/diagnosis/showairesulttype" );

		// BUS segmentation 표현할 때 장축과 길이를 같이 표기할지
		setDefaultValue( "bus/diagnosis/showlongaxis" ,					ConfigItemType.typeBoolean , "TRUE"	,	"Segmentation 표시할 때 장축과 길이를 같이 표기할지 여부" );

		// BUS 설정 항목. 아래 설정 항목을 사용자가 직접 수정 가능하도록 한다.
		setDefaultValue( "bus/diagnosis/benignormalignant/malignancy"						,ConfigItemType.typeString , "0.02"	,	"" );
		// Every threshold in this block is registered as typeString, so getDouble and getInt on
		// these keys return the caller's fallback. Read them with getString and convert the text.
		setDefaultValue( "bus/diagnosis/birads/C5"											,ConfigItemType.typeString , "0.95"	,	"" );
		setDefaultValue( "bus/diagnosis/birads/C4C"											,ConfigItemType.typeString , "0.5"	,	"" );
		setDefaultValue( "bus/diagnosis/birads/C4B"											,ConfigItemType.typeString , "0.1"	,	"" );
		setDefaultValue( "bus/diagnosis/birads/C4A"											,ConfigItemType.typeString , "0.02"	,	"" );
		setDefaultValue( "bus/diagnosis/echopattern/anechoic"								,ConfigItemType.typeString , "0.5"	,	"" );
		setDefaultValue( "bus/diagnosis/echopattern/hypoechoic"								,ConfigItemType.typeString , "1.4"	,	"" );
		setDefaultValue( "bus/diagnosis/echopattern/isoechoic"								,ConfigItemType.typeString , "1.5"	,	"" );
		setDefaultValue( "bus/diagnosis/shape/irregular"									,ConfigItemType.typeString , "0.1"	,	"" );
		setDefaultValue( "bus/diagnosis/shape/ovality"										,ConfigItemType.typeString , "0.3"	,	"" );
		setDefaultValue( "bus/diagnosis/orientation/sizeratio"								,ConfigItemType.typeString , "1.2"	,	"" );
		setDefaultValue( "bus/diagnosis/margin/sharpness"									,ConfigItemType.typeString , "25"	,	"" );
		setDefaultValue( "bus/diagnosis/margin/lobulatecount"								,ConfigItemType.typeString , "5"	,	"" );
		setDefaultValue( "bus/diagnosis/margin/angularcount"								,ConfigItemType.typeString , "1"	,	"" );
		setDefaultValue( "bus/diagnosis/margin/spicularcount"								,ConfigItemType.typeString , "2"	,	"" );
		setDefaultValue( "bus/diagnosis/lesionboundary/halointensity"						,ConfigItemType.typeString , "0.1"	,	"" );
		
		// BUS last path 항목.
		setDefaultValue( "bus/lastpath/exportpdf" , 					ConfigItemType.typeString , ""	,	"Report를 PDF로 Export할 때 마지막으로 저장된 path" );
	
		// BUS loadfile 항목
		setDefaultValue( "bus/lastpath/loadfile" , 					ConfigItemType.typeString , ""	,	"DICOM load 할 때 마지막으로 저장된 path" );
		
		// BUS ocr 항목
		setDefaultValue( "bus/ocr/batchedcount" , 						ConfigItemType.typeString , "1"	,	"OCR을 한꼬번에 처리할 갯수" );
		// Numeric text registered as typeString: getInt on this key returns the fallback, not the
		// number.
		setDefaultValue( "bus/ocr/apiversion" , 						ConfigItemType.typeString , "0"	,	"OCR API의 버전. version [n]일때 API(/v[n]/common/ocr/ocr-batch)을 사용함. 0이면 Legacy API(/ocr/batchedSelvyocr)을 사용" );
		
		// BUS AI 항목
		setDefaultValue( "bus/ai/breast/enable" , 					ConfigItemType.typeBoolean , "TRUE"	,	"AI server를 사용할지 아니면 Local AI Bot을 사용할지의 여부. true이면 AI Server 사용" );
		setDefaultValue( "bus/ai/breast/enableairesult" , 				ConfigItemType.typeBoolean , "FALSE"	,	"AI server에서 저장한 결과를 받아올지, 아니면 AI server나 Bot을 통해서 매번 AI diagnosis를 수행할지 여부, true이면 AI diagnosis를 수행하지 않고 AI Server의 DB로부터 저장된 값을 받아옴" );
		// typeInt, while the batch count two lines below is typeString, so each must be read with
		// the matching getter.
		setDefaultValue( "bus/ai/breast/airesultbatchedcount" , 		ConfigItemType.typeInt , "20"	,	"AI result를 보내거나 받아올 때 한꼬번에 처리할 갯수" );
		setDefaultValue( "bus/ai/breast/apiversion" , 					ConfigItemType.typeString , "0"	,	"Breast AI API의 버전. version [n]일때 API(/v[n]/breast/us/classification-batch, segmentation-batch)을 사용함. 0이면 Legacy API(/reqDiag, /v1/segmentation/seg-batch)을 사용" );
		setDefaultValue( "bus/ai/breast/aimethod" , 					ConfigItemType.typeString , "both"	,	"AI 기능. classification / segmentation / both 중 하나의 문자열 값 (API 1에서 사용)" );		
		setDefaultValue( "bus/ai/batchedcount" , 						ConfigItemType.typeString , "8"	,	"AI를 한꼬번에 처리할 갯수" );
		
		// BUS custom segmentation 항목.
		setDefaultValue( "bus/customsegmentation/enable" , 				ConfigItemType.typeBoolean , "FALSE"	,	"AI diagnosis를 통한 segmentation 외에 사용자가 직접 segmentation을 그리는 기능을 사용할 지 여부" );
		
		// BUS export segmentation 항목.
		setDefaultValue( "bus/exportsegmentation/enable" , 				ConfigItemType.typeBoolean , "FALSE"	,	"segmentation에 따른 마스크 이미지를 export 하는 기능을 사용할 지 여부" );

		// BUS report 항목
		setDefaultValue( "bus/reportdata/echopatterncolumnscheckall" , ConfigItemType.typeBoolean , "TRUE"	,	"Echo Pattern 열의 checkAll의 상태" );
		setDefaultValue( "bus/reportdata/shapecolumnscheckall" , 		ConfigItemType.typeBoolean , "TRUE"		,	"Shape 열의 checkAll의 상태" );
		setDefaultValue( "bus/reportdata/orientationcolumnscheckall" , ConfigItemType.typeBoolean , "TRUE"		,	"Orientation 열의 checkAll의 상태" );
		setDefaultValue( "bus/reportdata/margincolumnscheckall" , 		ConfigItemType.typeBoolean , "FALSE"	,	"Margin 열의 checkAll의 상태" );
		setDefaultValue( "bus/reportdata/lesionboundarycolumnscheckall", ConfigItemType.typeBoolean , "FALSE"	,	"Lesion Boundary 열의 checkAll의 상태" );
		setDefaultValue( "bus/reportdata/acousticposteriorcolumnscheckall" , ConfigItemType.typeBoolean , "FALSE"	,	"Acoustic Posterior 열의 checkAll의 상태" );
		setDefaultValue( "bus/reportdata/surroundingtissuecolumnscheckall" , ConfigItemType.typeBoolean , "FALSE"	,	"Surrounding Tissue 열의 checkAll의 상태" );
		setDefaultValue( "bus/reportdata/calcificationscolumnscheckall" , ConfigItemType.typeBoolean , "FALSE"	,	"Calcifications 열의 checkAll의 상태" );
		setDefaultValue( "bus/reportdata/lymphNodescolumnscheckall" , 	ConfigItemType.typeBoolean , "FALSE"	,	"LymphNodes 열의 checkAll의 상태" );
		setDefaultValue( "bus/reportdata/vascularitycolumnscheckall" , ConfigItemType.typeBoolean , "FALSE"	,	"Vascularity 열의 checkAll의 상태" );
		setDefaultValue( "bus/reportdata/signature" , 					ConfigItemType.typeString , "" , 	"Signature 의사의 서명" );
		setDefaultValue( "bus/reportdata/commenttemplete" , 			ConfigItemType.typeString , "" , 	"미리 등록해 놓은 Comment들 Templete" );
		setDefaultValue( "bus/reportdata/breasttemplete" , 				ConfigItemType.typeString , "" , 	"미리 등록해 놓은 Breast Comment들 Templete" );
		setDefaultValue( "bus/reportdata/axillatemplete" , 				ConfigItemType.typeString , "" , 	"미리 등록해 놓은 Axilla Comment들 Templete" );
		setDefaultValue( "bus/reportdata/massListcommentTemplete" , 	ConfigItemType.typeString , "" , 	"미리 등록해 놓은 MassList의 Comment들 Templete" );
		// typeDouble, so getDouble reads it; the 0.5 to 3.0 range in the description is not
		// enforced here.
		setDefaultValue( "bus/reportdata/zoomratepreviewpdf", ConfigItemType.typeDouble , "1.0", "Preview PDF의 확대율 0.5 ~ 3.0 사이의 값");
		
		// 화면의 위치 항목
		setDefaultValue( "bus/position/screenposition" ,				ConfigItemType.typeString , "0,0" , 	"Screen의 Left Top 좌표" );
		// Stored as "x,y" text; this class never splits it into numbers.
		setDefaultValue( "bus/position/commentdialogposition" ,			ConfigItemType.typeString , "815,35" , 	"Comment Dialog의  Left Top 좌표" );
		
		// BUS Clinical trial 항목
		setDefaultValue( "bus/clinicaltrial/datapath" ,						ConfigItemType.typeString , "" , 	"ClinicalTrial data(json)를 읽어오는 directory path" );

		// abus3d 항목.
		// abus3d last path 항목.
		setDefaultValue( "abus3d/lastpath/lastopendir" , 				ConfigItemType.typeString , ""	,	"abus3d Open Files / Open Dirs에서 가장 마지막에 열었던 Folder 경로" );
		setDefaultValue( "abus3d/geometry/position" , 					ConfigItemType.typeString , "" , 	"abus3d stage position. 종료시마다 저장되는 stage의 위치 및 상태(Full/iconic 등등)" );
		// typeDouble, read through getDouble as a share of the split pane.
		setDefaultValue( "abus3d/geometry/splitpanedividerposition" , 	ConfigItemType.typeDouble , "0.85" , "abus3d main view와 하단 ViewPosition list중 main view가 차지하는 비율" );
		setDefaultValue( "abus3d/toolbar/zoomfit" , 					ConfigItemType.typeBoolean , 	"TRUE"	,	"Zoom fit의 여부" );

		// abus3d report 항목
		setDefaultValue( "abus3d/reportdata/echopatterncolumnscheckall" , ConfigItemType.typeBoolean , "TRUE"	,	"Echo Pattern 열의 checkAll의 상태" );
		setDefaultValue( "abus3d/reportdata/shapecolumnscheckall" , 		ConfigItemType.typeBoolean , "TRUE"		,	"Shape 열의 checkAll의 상태" );
		setDefaultValue( "abus3d/reportdata/orientationcolumnscheckall" , ConfigItemType.typeBoolean , "TRUE"		,	"Orientation 열의 checkAll의 상태" );
		setDefaultValue( "abus3d/reportdata/margincolumnscheckall" , 		ConfigItemType.typeBoolean , "FALSE"	,	"Margin 열의 checkAll의 상태" );
		setDefaultValue( "abus3d/reportdata/lesionboundarycolumnscheckall", ConfigItemType.typeBoolean , "FALSE"	,	"Lesion Boundary 열의 checkAll의 상태" );
		setDefaultValue( "abus3d/reportdata/acousticposteriorcolumnscheckall" , ConfigItemType.typeBoolean , "FALSE"	,	"Acoustic Posterior 열의 checkAll의 상태" );
		setDefaultValue( "abus3d/reportdata/surroundingtissuecolumnscheckall" , ConfigItemType.typeBoolean , "FALSE"	,	"Surrounding Tissue 열의 checkAll의 상태" );
		setDefaultValue( "abus3d/reportdata/calcificationscolumnscheckall" , ConfigItemType.typeBoolean , "FALSE"	,	"Calcifications 열의 checkAll의 상태" );
		setDefaultValue( "abus3d/reportdata/lymphNodescolumnscheckall" , 	ConfigItemType.typeBoolean , "FALSE"	,	"LymphNodes 열의 checkAll의 상태" );
		setDefaultValue( "abus3d/reportdata/vascularitycolumnscheckall" , ConfigItemType.typeBoolean , "FALSE"	,	"Vascularity 열의 checkAll의 상태" );
		setDefaultValue( "abus3d/reportdata/signature" , 					ConfigItemType.typeString , "" , 	"Signature 의사의 서명" );
		setDefaultValue( "abus3d/reportdata/commenttemplete" , 			ConfigItemType.typeString , "" , 	"미리 등록해 놓은 Comment들 Templete" );
		setDefaultValue( "abus3d/reportdata/breasttemplete" , 				ConfigItemType.typeString , "" , 	"미리 등록해 놓은 Breast Comment들 Templete" );
		setDefaultValue( "abus3d/reportdata/axillatemplete" , 				ConfigItemType.typeString , "" , 	"미리 등록해 놓은 Axilla Comment들 Templete" );
		setDefaultValue( "abus3d/reportdata/massListcommentTemplete" , 	ConfigItemType.typeString , "" , 	"미리 등록해 놓은 MassList의 Comment들 Templete" );

		// abus3d 화면의 위치 항목
		setDefaultValue( "abus3d/position/screenposition" ,				ConfigItemType.typeString , "0,0" , 	"Screen의 Left Top 좌표" );
		setDefaultValue( "abus3d/position/commentdialogposition" ,			ConfigItemType.typeString , "815,35" , 	"Comment Dialog의  Left Top 좌표" );

		// breastussave 항목
		setDefaultValue( "breastussave/res/onimagepath" ,				ConfigItemType.typeString , "src/res/on.png" , 	"On icon image path" );
		setDefaultValue( "breastussave/res/offimagepath" ,				ConfigItemType.typeString , "src/res/off.png" , 	"Off icon image path" );

		setDefaultValue( "breastussave/server" ,						ConfigItemType.typeString , "http://192.168.10.227:7393" , 	"저장할 서버의 IP,PORT" );
		setDefaultValue( "breastussave/path/breastcvt" ,				ConfigItemType.typeString , "/IMAGE/cvtInPainting" , 	"breast cvt path" );
		setDefaultValue( "breastussave/path/breastcvtsave" ,			ConfigItemType.typeString , "\\IMAGE\\cvtSave" , 	"breast cvt save path" );
		setDefaultValue( "breastussave/path/overwritecheck" ,			ConfigItemType.typeString , "\\IMAGE\\cvtOverwriteChk" , 	"overwrite check path" );
	}

	/**
	* Set the default value for a configuration item.
	* @param key path divided by directory slash
	* @param type input value type
	* @param defvalue default value
	* @param description item description
	* @return false if the key is invalid, otherwise true
	*/
	protected boolean setDefaultValue( String key, ConfigItemType type , String defvalue , String description )
	{
		// A null or blank key yields null, and the call then returns false without touching the
		// tree.
		String[] keys = parseKey( key );
		if( keys == null )
			return false;

		// 트리를 따라 이동, 하나의 항을 찾으면 해당 Treeitem child 객체가 있는지 검색하고 없으면 추가한다
		TreeItem<ConfigItem> parent = rootItem;
		// Walks every segment except the last. Each missing segment becomes a path node with an
		// empty value and a NOVALUE default, which is later saved to JSON as a bare key.
		for( int depth = 0 ; depth < keys.length - 1; depth++ )
		{
			String pathKey = keys[depth];
			// filtered returns a FilteredList view over the live children. Matching ignores case
			// and trims both sides, so "Common" and "common" land on the same node.
			FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered( new KeyMatcher(pathKey) );
			if( found == null || found.size() == 0 )
			{
				ConfigItem path = new ConfigItem( pathKey );
				parent.getChildren().add( new TreeItem<ConfigItem>( path ) );
				parent = parent.getChildren().get(0);
			}
			// found는 live view이므로 방금 추가한 항목도 포함된다
			parent = found.get(0);
		}

		// 최종 값
		String pathKey = keys[keys.length-1];
		// The last segment is the item itself; it is looked up the same way under the parent
		// reached above.
		FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered( new KeyMatcher(pathKey) );
		if( found == null || found.size() == 0 )
		{
			// A brand-new key also takes its default as its current value.
			ConfigItem item = new ConfigItem( pathKey );
			item.type = type;
			item.value = defvalue;
			item.defvalue = defvalue;
			item.description = description;
			// The current time makes this entry newer than any file entry saved before startup.
			// The merge inside the next Save therefore keeps it instead of the file's copy.
			item.lastUpdated = LocalDateTime.now();
			parent.getChildren().add( new TreeItem<ConfigItem>( item ) );
		}
		else
		{
			TreeItem<ConfigItem> treeitem = found.get(0);

			// The type is always replaced, so a type changed in code overrides the type read from
			// the saved file.
			treeitem.getValue().type = type;
			// 기존에 값이 없다면 기본값으로 초기화
			if( treeitem.getValue().value == NOVALUE )
				treeitem.getValue().value = defvalue;
			// 기본값은 재설정
			treeitem.getValue().defvalue = defvalue;
			// Unlike setValue, the description here is replaced even when the new one is blank.
			treeitem.getValue().description = description;
			// Every registered key gets a fresh timestamp at startup even when nothing changed. On
			// the next Save merge, a file entry wins only if another process saved it after this
			// startup.
			treeitem.getValue().lastUpdated = LocalDateTime.now();
		}

		return true;
	}

	/**
	* Set a value in the key-value map of the configuration.
	* @param key path divided by directory slash, if path is missing, will be added 
	* @param value value to set
	* @param type input value type
	* @param defvalue default value
	* @param description item description
	* @return normal state true, or error state false
	*/
	protected boolean setValue( String key, String value , ConfigItemType type , String defvalue , String description )
	{
		// Uses the same walk as setDefaultValue, so setting a deep key also creates every missing
		// parent along the way.
		String[] keys = parseKey( key );
		if( keys == null )
			return false;

		// 트리를 따라 이동, 하나의 항을 찾으면 해당 Treeitem child 객체가 있는지 검색하고 없으면 추가한다
		TreeItem<ConfigItem> parent = rootItem;
		for( int depth = 0 ; depth < keys.length - 1; depth++ )
		{
			String pathKey = keys[depth];
			FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered( new KeyMatcher(pathKey) );
			if( found == null || found.size() == 0 )
			{
				ConfigItem path = new ConfigItem( pathKey );
				parent.getChildren().add( new TreeItem<ConfigItem>( path ) );
				parent = parent.getChildren().get(0);
			}
			parent = found.get(0);
		}

		// 최종 값
		String pathKey = keys[keys.length-1];
		FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered( new KeyMatcher(pathKey) );
		if( found == null || found.size() == 0 )
		{
			ConfigItem item = new ConfigItem( pathKey );
			// A new item takes value and defvalue exactly as given. With the short overloads, that
			// default is NOVALUE.
			item.value = value;
			item.type = type;
			item.defvalue = defvalue;
			item.description = description;
			item.lastUpdated = LocalDateTime.now();
			parent.getChildren().add( new TreeItem<ConfigItem>( item ) );
		}
		else
		{
			TreeItem<ConfigItem> treeitem = found.get(0);
			// lastUpdated 시간의 자동갱신을 위해서 수정된 속성값이 있는지 비교
			boolean bChanged = false;
			// The comparison is case-sensitive, so changing only letter case counts as a change
			// and refreshes the timestamp.
			if( treeitem.getValue().value.compareTo(value) != 0 )
			{
				treeitem.getValue().value = value;
				bChanged = true;
			}
			// A type change alone is enough to mark the item changed.
			if( treeitem.getValue().type != type )
			{
				treeitem.getValue().type = type;
				bChanged = true;
			}
			// 빈 값을 바꾸려고 하거나 default value값을 no value로 설정하려고 하면 무시
			if( defvalue.isBlank() == false && defvalue.compareToIgnoreCase(NOVALUE) != 0 && treeitem.getValue().defvalue.compareTo(defvalue) != 0 )
			{
				// Reached only for a non-blank default that is not NOVALUE (ignoring case) and
				// differs from the stored one. So the short setters, which pass NOVALUE, never
				// erase a default registered by initDefault.
				treeitem.getValue().defvalue = defvalue;
				bChanged = true;
			}
			// description이 빈 값이면 무시
			if( description.isBlank() == false && treeitem.getValue().description.compareToIgnoreCase(description) != 0 )
			{
				// A blank description is ignored. A case-only difference is not applied either,
				// because the comparison ignores case.
				treeitem.getValue().description = description;
				bChanged = true;
			}
			// lastUpdated moves only on a real change. Rewriting an identical value keeps the old
			// timestamp, so a newer entry in the file still wins the next merge.
			if( bChanged )
				treeitem.getValue().lastUpdated = LocalDateTime.now();
		}

		return true;
	}

	/**
	* get the configuration value or the default value.
	* @param key to find
	* @return string value for key or default value.
	*/
	protected String getValueOrDefault( String key )
	{
		// Resolution order: a missing path gives NOTFOUND, the root gives NOVALUE, and a null or
		// NOVALUE value (ignoring case) falls back to defvalue. An empty string is a real value
		// and is returned as "", not replaced by the default.
		ConfigItem val = get(key);
		if( val == null )
			return NOTFOUND;
		else if( val == rootItem.getValue() )
			return NOVALUE;
		else if( val.value == null || val.value.compareToIgnoreCase(NOVALUE) == 0 )
			return val.defvalue;
		else
			return val.value;
	}

	/**
	* get the configuration value excluding default value.
	* @param key to find
	* @return string value for key.
	*/
	protected String getValue( String key )
	{
		// Unlike getValueOrDefault, this never falls back to defvalue. A NOVALUE value comes back
		// as NOVALUE, which the typed getters turn into their fallback.
		ConfigItem val = get(key);
		if( val == null )
			return NOTFOUND;
		else if( val == rootItem.getValue() )
			return NOVALUE;
		else if( val.value == null )
			return NOVALUE;
		else
			return val.value;
	}
	
	/**
	* get the default value.
	* @param key to find
	* @return string default value for key.
	*/
	protected String getDefault( String key )
	{
		// Items registered without a default report NOVALUE here, which getStringDefault maps to
		// null.
		ConfigItem val = get(key);
		if( val == null )
			return NOTFOUND;
		else if( val == rootItem.getValue() )
			return NOVALUE;
		else if( val.defvalue == null )
			return NOVALUE;
		else
			return val.defvalue;
	}

	/**
	* get the description of a key-value item.
	* @param key to find
	* @return string description for key.
	*/
	protected String getDescription( String key )
	{
		// A blank description comes back as "", but a missing key still gives the NOTFOUND marker,
		// so callers must test for the marker separately.
		ConfigItem val = get(key);
		if( val == null )
			return NOTFOUND;
		else if( val == rootItem.getValue() )
			return NOVALUE;
		else if( val.description != null && !val.description.isBlank() )
			return val.description;
		else
			return "";
	}

	/**
	* get the type of a configuration value item.
	* @param key to find
	* @return config value type of matched item
	*/
	protected ConfigItemType getType( String key )
	{
		// Gives typeUnknown for both a missing key and the root, so the typed getters treat them
		// like a type mismatch.
		ConfigItem val = get(key);
		if( val == null )
			return ConfigItemType.typeUnknown;
		else if( val == rootItem.getValue() )
			return ConfigItemType.typeUnknown;
		else
			return val.type;
	}

	/**
	* test keys against stored key value pairs.
	* if the key is null or empty, return null.
	* @param key path separated by slash
	* @return the node value that match the key
	*/
	private ConfigItem get( String key )
	{
		// key parsing
		String[] keys = parseKey( key );
		if( keys == null )
			return null;

		// match items
		TreeItem<ConfigItem> parent = rootItem;
		// Each segment descends to the first child that matches while ignoring case. Example:
		// "Common\\Certification/Type" splits into three segments and reaches the node registered
		// as common/certification/type.
		for( String pathKey : keys )
		{
			FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered( new KeyMatcher(pathKey) );
			if( found == null || found.size() == 0 )
				return null;
			parent = found.get(0);
		}
		if( parent == null )
			return null;

		// A key such as "/" splits into no segments, so the loop is skipped and the root's own
		// item is returned here.
		return parent.getValue();
	}
		

	/**
	* separate key to level by regex (split by \ or /).
	* key matching is case insensitive (see KeyMatcher)
	* @param key target string to parse
	* @return string array of separated value
	*/
	private String[] parseKey( String key )
	{
		// Blank keys, whitespace-only included, give null. String.split then drops trailing empty
		// pieces, so "a/b/" has two segments, while "a//b" keeps an empty middle piece that
		// KeyMatcher matches against any child.
		if( key == null || key.isBlank() )
			return null;

		// 다른쪽에서도 translation을 위해서 parsing을 할수 있도록 key 문자열은 covert 하지 않음
		return key.split("[\\\\/]");
	}

	/**
	* convert config items into a json object
	* @return json object which has config items
	*/
	synchronized private JsonObject toJson()
	{
		// Serializes from the root. The result is an object keyed "root" holding the whole tree
		// under "children", the same shape fromJson expects back.
		return toJson_recursive( rootItem );
	}

	/**
	* convert config items into a json object
	* @param item root item to convert
	* @return json object which has config items
	*/
	synchronized private JsonObject toJson_recursive( TreeItem<ConfigItem> item )
	{
		// Nodes with an empty key are dropped together with their entire subtree.
		if( item == null || item.getValue() == null || !item.getValue().isValid() )
			return null;

		// RECURSIVE CALL
		JsonObject object = new JsonObject();
		// key is always written, because fromJson_recursive rejects any object without it.
		object.addProperty( "key" , item.getValue().key );
		if( !item.getValue().isEmpty() )
		{
			object.addProperty( "value" , item.getValue().value );
			object.addProperty( "type" , item.getValue().type.toString() );
			object.addProperty( "description" , item.getValue().description );
			object.addProperty( "defvalue" , item.getValue().defvalue );
			// The timestamp is cut to whole seconds. A reloaded copy is therefore never strictly
			// newer than the in-memory item it came from, so a Save followed by a Load in the same
			// process leaves unchanged items alone.
			object.addProperty( "lastupdated" , item.getValue().lastUpdated.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) );
		}

		// recursive call for children
		JsonArray array = new JsonArray();
		for( TreeItem<ConfigItem> child : item.getChildren() )
		{
			JsonObject childObj = toJson_recursive(child);
			if( childObj != null )
				array.add(childObj);
		}
		// Leaves get no children array at all, rather than an empty one.
		if( array.size() != 0 )
			object.add( "children" , array );

		return object;
	}

	/**
	* read or merge configuration items from json object 
	* @param data json object which has config items
	* @param clean clean previous configuration (input rootItem)
	* @return true : read all tree items, false : encounter error
	*/
	synchronized private boolean fromJson( JsonObject data , boolean clean )
	{
		if( data == null )
		{
			log.trace( "GlobalConfig fromJson : JsonObject is null" );
			return false;
		}

		// Load, the only caller in this class, passes false, so every load merges into the items
		// already present.
		if( clean )
			rootItem.getChildren().clear();

		// The top-level object is applied to rootItem itself, so its children map onto the first
		// key segments.
		return fromJson_recursive( data , rootItem );
	}

	/**
	* read or merge configuration items from json object.
	* if the read item is older than the previous updated item, skip update.
	* @param data json object which has config items
	* @param treeitem tree item to update
	* @return true : data processed, false : invalid input
	*/
	synchronized private boolean fromJson_recursive( JsonObject data , TreeItem<ConfigItem> treeitem )
	{
		if( data == null )
		{
			log.trace( "GlobalConfig fromJson_recursive : JsonObject is null" );
			return false;
		}

		if( treeitem == null )
		{
			log.trace( "GlobalConfig fromJson_recursive : treeitem is null" );
			return false;
		}

		// An object without key is rejected. For children, the loop below skips such entries
		// before recursing, so one bad child never aborts the merge.
		if( !data.has("key") )
		{
			log.trace( "GlobalConfig fromJson_recursive : key propery is not exist" );
			return false;
		}

		// treeitem의 변화 반영은 last updated time을 비교하여 반영 여부를 판단한다. 
		boolean bOverwrite = false;
		// A TreeItem created empty by the child loop below has no value yet. It receives a fresh
		// item named by the JSON key and is always overwritten from the data.
		ConfigItem item = treeitem.getValue();
		if( item == null )
		{
			item = new ConfigItem( data.get("key").getAsString() );
			treeitem.setValue( item );
			bOverwrite = true;
		}
		// Without lastupdated, an existing item keeps its fields and only its children are merged.
		if( data.has("lastupdated") )
		{
			String dateString = data.get("lastupdated").getAsString();
			// Parses the exact pattern toJson writes. A stamp in any other format throws
			// DateTimeParseException out of the merge.
			LocalDateTime lastUpdated = LocalDateTime.parse(dateString, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss") );
			// Strictly newer wins, and equal stamps keep the in-memory item. Example: in memory at
			// 12:00:10.5 with the file at 12:00:10 keeps the memory copy; a file at 12:00:11
			// overwrites it.
			if( treeitem.getValue().lastUpdated.compareTo(lastUpdated) < 0 )
			{
				bOverwrite = true;
				item.lastUpdated = lastUpdated;
			}
		}
		// overwrite treeitem with json data
		if( bOverwrite )
		{
			// Only fields present in the JSON are copied, so a bare-key entry changes nothing even
			// when its side wins.
			if( data.has("value") )
				item.value = data.get("value").getAsString();
			if( data.has("defvalue") )
				item.defvalue = data.get("defvalue").getAsString();
			if( data.has("type") )
			{
				try	
				{
					// valueOf is case-sensitive and needs the exact constant name as toJson wrote
					// it.
					item.type = ConfigItemType.valueOf(data.get("type").getAsString());
				} 
				catch( Exception e ) 
				{
					// An unknown name downgrades the item to typeUnknown. Every typed getter then
					// returns its fallback for this key until a setter assigns a type again.
					item.type = ConfigItemType.typeUnknown;
					e.printStackTrace();
				}
			}
			if( data.has("description") )
				item.description = data.get("description").getAsString();
		}

		// RECURSIVE CALL
		if( data.has("children") )
		{
			JsonArray array = data.get("children").getAsJsonArray();
			for( int n = 0 ; n < array.size() ; n++ )
			{
				// child node가 존재할때 json 파싱을 수행한다. 
				JsonObject childObjTemp = null;
				try
				{
					// Array elements that are not objects throw here and are skipped.
					childObjTemp = array.get(n).getAsJsonObject();
				}
				catch( Exception e )
				{
					continue;
				}
				// 키가 없다면 무시한다
				if( !childObjTemp.has("key") )
					continue;
				String key = childObjTemp.get("key").getAsString();
				if( key == null || key.isBlank()  )
					continue;

				JsonObject childObj = childObjTemp;
				// Children are matched ignoring case, the same rule KeyMatcher uses. A file
				// written with different letter case therefore merges into the existing node
				// instead of creating a twin.
				treeitem.getChildren().stream()
    				.filter( v -> v!= null && v.getValue() != null && v.getValue().key.compareToIgnoreCase(key) == 0 )
					.findAny()
					.ifPresentOrElse
					( 
						v ->
						{
							fromJson_recursive( childObj , v );
						},
						() -> 
						{
							// Unmatched keys become new child nodes, so entries that initDefault
							// no longer registers still survive loading and are written back on
							// the next Save.
							TreeItem<ConfigItem> child = new TreeItem<>();
							treeitem.getChildren().add(child);
							fromJson_recursive( childObj , child );
						}
					);

			}
			return true;
		}

		return true;
	}

	/**
	* read legacy mview xml configuration file.
	* @param xmlfile xml file path
	* @return true : xml file exist and parsing success, false : xml file open / parsing fail
	*/
	public boolean LoadLegacy_mViewConfig( String xmlfile )
	{
		// A null document from XmlUtil.xmlLoad covers a missing or unreadable file; nothing is
		// changed and the file is left in place.
		Document doc = XmlUtil.xmlLoad( xmlfile );
		if( doc == null )
		{
			log.trace( "LoadLegacy_mViewConfig - cannot load file : " + xmlfile );
			return false;
		}

		NodeList root = doc.getElementsByTagName("AppConfig");
		if( root == null )
		{
			log.trace( "LoadLegacy_mViewConfig - cannot find tag 'AppConfig'" );
			return false;
		}

		// A file without an AppConfig element is kept and reported as false.
		if( root.getLength() < 1 )
			return false;

		// Set once any recognized tag is seen. It decides both the return value and whether the
		// XML file is deleted; unknown tags leave it unchanged.
		boolean bDocValid = false;

		// get previous settings
		Node rootNode = root.item(0);
		// Gathers SvrAet, SvrIp and SvrDcmSndPort in whatever order they appear. It is handed to
		// QRServers after the loop only if svr.isValid() accepts it.
		QRServerModel svr = new QRServerModel();
		for( int j = 0 ; j < rootNode.getChildNodes().getLength() ; j++ )
		{
			Node elm = rootNode.getChildNodes().item(j);
			String nm = elm.getNodeName();

			if( nm.equals("LastUsr") )
			{
				this.setString( "mView/login/lastuser" , elm.getTextContent() , "" , "Last login user" );
				bDocValid = true;
			}
			else if( nm.equals("LastPwd") )
			{
				this.setString( "mView/login/lastpassword" , elm.getTextContent() , "" , "Last login password" );
				bDocValid = true;
			}
			else if( nm.equals("DualWndStart") ) 
			{
				// Only the exact lowercase text "true" counts; "True" or "1" is stored as FALSE.
				this.setBoolean( "mView/geometry/dualwndstart" , (elm.getTextContent().equals("true"))?true:false , false , "Dual window로 시작할지 여부" ); 
				bDocValid = true;
			}
			else if( nm.equals("DbCon") ) 
			{
				this.setString( "mView/mviewserver/db/connect" , elm.getTextContent() , "jdbc:sqlserver://192.168.0.202:1433;DatabaseName=mView_mPacs" , "MPACS server에 연결하기 위한 connect string" );
				bDocValid = true;
			}
			else if( nm.equals("DbUsr") ) 
			{	this.setString( "mView/mviewserver/db/user" , elm.getTextContent() , "sa" , "MPACS server에 연결하기 위한 user id" );
				bDocValid = true;
			}
			else if( nm.equals("DbPwd") ) 
			{	this.setString( "mView/mviewserver/db/password" , elm.getTextContent() , "<MVIEW_DB_PASSWORD>" , "MPACS server에 연결하기 위한 user password" );
				bDocValid = true;
			}
			// ip만 들어 있는 알려진 서버 주소에는 :7393을 추가함
			else if( nm.equals("UrlReportDb") ) 
			{	
				String strUrl = elm.getTextContent();
				// Keeps only digits and dots to identify the host, and appends the fixed port only
				// when that residue equals one of the three listed hosts. Text that already
				// carries a port leaves extra digits in the residue, so it no longer matches and
				// is stored as written.
				String urlChk = strUrl.replaceAll("[^0-9.]","");
				if( urlChk.equals("192.168.0.202") || urlChk.equals("192.168.10.227")|| urlChk.equals("192.168.10.223") )
					strUrl += ":7393";
				this.setString( "common/server/Login_Report/connect" , strUrl , "http://192.168.0.202:7393" 	,	"Login과 BUS Report를 저장하는 server에 연결하기 위한 connect string" );
				bDocValid = true;
			}
			// OCR server도 변환.
			else if( nm.equals("OcrServerAddress") ) 
			{	
				this.setString( "common/server/AI_OCR/connect" , elm.getTextContent() , "http://192.168.10.227:3000" 	,	"AI와 OCR api를 호출하는 server에 연결하기 위한 connect string" );
				bDocValid = true;
			}
			else if( nm.equals("DbCon_iView") ) 
			{	
				this.setString( "mView/iviewserver/db/connect" , elm.getTextContent() , "jdbc:sqlserver://192.168.0.222:1433;DatabaseName=mView" , "iView server에 연결하기 위한 connect string" );
				bDocValid = true;
			}
			else if( nm.equals("DbUsr_iView") ) 
			{	
				this.setString( "mView/iviewserver/db/user" , elm.getTextContent() , "sa" , "iView server에 연결하기 위한 user id" );
				bDocValid = true;
			}
			else if( nm.equals("DbPwd_iView") ) 
			{	
				this.setString( "mView/iviewserver/db/password" , elm.getTextContent() , "<IVIEW_DB_PASSWORD>" , "iView server에 연결하기 위한 user password" );
				bDocValid = true;
			}
			// StorageServer는 pacs로 매핑, qrn하고 일치 시키기 위해서 수동으로 변경
			else if( nm.equals("SvrAet") )
			{	
				svr.setAet( elm.getTextContent() );
				svr.setQrn( "StorageService" );
				bDocValid = true;
			}
			// url에서 ip를 제외한 주소 (domain, port 등등) 을 무시할수 있게 필터링
			else if( nm.equals("SvrIp") )
			{	
				String strUrl = elm.getTextContent();
				String urlChk = strUrl.replaceAll("[^0-9.]","");
				// The default port applies only while no port is set. A SvrDcmSndPort tag earlier
				// in the file keeps its value, and one later in the file overrides this.
				if( (urlChk.equals("192.168.0.202") || urlChk.equals("192.168.10.227") || urlChk.equals("192.168.10.223")) && svr.getPort() <= 0 )
					svr.setPort( 7393 );
				// Stores only the digits-and-dots residue, so a scheme, path or port written in
				// the tag is stripped from the address.
				svr.setIp( urlChk );
				svr.setQrn( "StorageService" );
				bDocValid = true;
			}
			else if( nm.equals("SvrDcmSndPort") )
			{	
				svr.setPort( EtcUtil.safeCastInt( elm.getTextContent() ) );
				svr.setQrn( "StorageService" );
				bDocValid = true;
			}
			else if( nm.equals("UseSmb") ) 
			{	
				this.setBoolean( "mView/iviewserver/smb/enable" , ((elm.getTextContent().equals("true"))?true:false) , true , "iview pulling시 smb 사용 여부" );
				bDocValid = true;
			}
			else if( nm.equals("IviewSmbPath")	)
			{
				this.setString( "mView/iviewserver/smb/path" , elm.getTextContent() , "\\\\192.168.0.222" , "iView smb 경로" );
				bDocValid = true;
			}
			else if( nm.equals("LastQrn")	)
			{
				this.setString( "mView/qrscp/lastqrn" , elm.getTextContent() , "Unknown" , "Last Access QR SCP" );
				bDocValid = true;
			}
			else if( nm.equals("CacheDir") )
			{
				this.setString( "mView/file/cache/dir" , elm.getTextContent() , "c:\\pacsdata" , "File Cache Repository : image cache directory" );
				bDocValid = true;
			}
			else if( nm.equals("ShortSav") )
			{
				this.setString( "mView/file/cache/shortsave" , elm.getTextContent() , "Short_Sav" , "File Cache Repository : 최근 data 저장 경로" );
				bDocValid = true;
			}
			else if( nm.equals("LongSav") )
			{
				this.setString( "mView/file/cache/longsave" , elm.getTextContent() , "Long_Sav" , "File Cache Repository : 오래된 data 저장 경로" );
				bDocValid = true;
			}
			else if( nm.equals("MiddleSav") )
			{
				this.setString( "mView/file/cache/middlesave" , elm.getTextContent() , "" , "File Cache Repository : short/long 사이 중간 기간 data 저장 경로" );
				bDocValid = true;
			}
			else if( nm.equals("CapturePidX") )
			{
				this.setInt( "mView/ocr/capture/pid/x" , EtcUtil.safeCastInt( elm.getTextContent() ) , 0 , "OCR Capture Topleft의 x 값" );
				bDocValid = true;
			}
			else if( nm.equals("CapturePidY") )
			{
				this.setInt( "mView/ocr/capture/pid/y" , EtcUtil.safeCastInt( elm.getTextContent() ) , 0 , "OCR Capture Topleft의 y 값" );
				bDocValid = true;
			}
			else if( nm.equals("CapturePidW") )
			{
				this.setInt( "mView/ocr/capture/pid/w" , EtcUtil.safeCastInt( elm.getTextContent() ) , 1920 , "OCR Capture width 값" );
				bDocValid = true;
			}
			else if( nm.equals("CapturePidH") )
			{
				this.setInt( "mView/ocr/capture/pid/h" , EtcUtil.safeCastInt( elm.getTextContent() ) , 1080 , "OCR Capture height 값" );
				bDocValid = true;
			}
			else if( nm.equals("CaptureTargetProgram") )
			{
				this.setString( "mView/ocr/capture/pid/targetprogram" , elm.getTextContent() , "" , "OCR Capture Target Program" );
				bDocValid = true;
			}
			else if( nm.equals("CaptureTargetProcess") )
			{
				this.setString( "mView/ocr/capture/pid/targetprocess" , elm.getTextContent() , "" , "OCR Capture Target Progress" );
				bDocValid = true;
			}
			else if( nm.equals("fxStudyDate") )
			{
				this.setString( "mView/search/studydate" , elm.getTextContent() , "All" , "Search : Study date" );
				bDocValid = true;
			}
			else if( nm.equals("fxModality") )
			{
				this.setString( "mView/search/modality" , elm.getTextContent() , "All" , "Search : Modality" );
				bDocValid = true;
			}
			else if( nm.equals("fxBodyPart") )
			{
				this.setString( "mView/search/bodypart" , elm.getTextContent() , "All" , "Search : Body part" );
				bDocValid = true;
			}
			else if( nm.equals("fxPhysicianNameTxf") )
			{
				this.setString( "mView/search/physicianname" , elm.getTextContent() , "" , "Search : Physician name" );
				bDocValid = true;
			}
			else if( nm.equals("fxPatientName") )
			{
				this.setString( "mView/search/patientname" , elm.getTextContent() , "" , "Search : Patient name" );
				bDocValid = true;
			}
			else if( nm.equals("fxPatientId") )
			{
				this.setString( "mView/search/patientid" , elm.getTextContent() , "" , "Search : Patient ID" );
				bDocValid = true;
			}
			else if( nm.equals("fxOperator") )
			{
				this.setString( "mView/search/operatorname" , elm.getTextContent() , "" , "Search : Operator name" );
				bDocValid = true;
			}
			else if( nm.equals("Hotkeys") )
			{
				// Only the Layout group under Hotkeys is read; other hotkey groups are ignored.
				for( int k = 0 ; k < elm.getChildNodes().getLength() ; k++ )
				{
					Node elmHotkey = elm.getChildNodes().item(k);
					String nmHotkey = elmHotkey.getNodeName();
					if( nmHotkey.equals("Layout") )
					{
						for( int idx = 0 ; idx < elmHotkey.getChildNodes().getLength() ; idx++ )
						{
							Node elmHotkeyLayout = elmHotkey.getChildNodes().item(idx);
							String nmHotkeyLayout = elmHotkeyLayout.getNodeName();
							if( nmHotkeyLayout.equals("Select") )
							{
								this.setString( "mView/hotkey/select" , elmHotkeyLayout.getTextContent() , (new Hotkey(KeyCode.F2)).toString() , "Hotkey : Select" );
								bDocValid = true;
							}
							else if( nmHotkeyLayout.equals("Zoom") )
							{
								this.setString( "mView/hotkey/zoom" , elmHotkeyLayout.getTextContent() , (new Hotkey(KeyCode.F3)).toString() , "Hotkey : Zoom" );
								bDocValid = true;
							}
							// Zoom Fit
							else if( nmHotkeyLayout.equals("Zoom Fit") )
							{
								this.setString( "mView/hotkey/zoom fit" , elmHotkeyLayout.getTextContent() , (new Hotkey(KeyCode.F3, false , false , true)).toString() , "Hotkey : Pan" );
								bDocValid = true;
							}
							else if( nmHotkeyLayout.equals("Pan") )
							{
								this.setString( "mView/hotkey/pan" , elmHotkeyLayout.getTextContent() , (new Hotkey(KeyCode.F4)).toString() , "Hotkey : Pan" );
								bDocValid = true;
							}
						}
					}
				}
			}
			else if( nm.equals("MPR_3D_Pane") )
			{
				for( int k = 0 ; k < elm.getChildNodes().getLength() ; k++ )
				{
					Node elm2 = elm.getChildNodes().item(k);
					String nm2 = elm2.getNodeName();
					if( nm2 == ( "DefaultCamera" ) )
					{
						this.setString( "mView/mpr/3d/defaultcamera" , elm2.getTextContent() , "" , "3d pane의 View position별 default camera view position & up vector" );
						bDocValid = true;
					}
				}
			}
			// UserSetting은 한번에 처리
			else if( nm.equals("UserSetting") )
			{
				for( int k = 0 ; k < elm.getChildNodes().getLength() ; k++ )
				{
					Node elm2 = elm.getChildNodes().item(k);
					String nm2 = elm2.getNodeName();
					if( nm2 == ("LastPath") )
					{
						for( int l = 0 ; l < elm2.getChildNodes().getLength() ; l++ )
						{
							Node elm3 = elm2.getChildNodes().item(l);
							String nm3 = elm3.getNodeName();
							for( int m = 0 ; m < elm3.getChildNodes().getLength() ; m++ )
							{
								if( nm3 == ("DICOMAttribute") )
								{
									this.setString( "mView/lastpath/dicomattribute" , elm3.getTextContent() , "" , "DicomAttribute dialog에서 가장 마지막에 열었던 Folder 경로" );
									bDocValid = true;
								}
								else if( nm3 == ("Convert") )
								{
									this.setString( "mView/lastpath/convert" , elm3.getTextContent() , "" , "convert dialog에서 가장 마지막에 열었던 Folder 경로" );
									bDocValid = true;
								}
								else if( nm3 == ("ExportSTL") )
								{
									this.setString( "mView/lastpath/exportstl" , elm3.getTextContent() , "" , "export to stl operation에서 가장 마지막에 열었던 Folder 경로" );
									bDocValid = true;
								}
								else if( nm3 == ("LastPathSeg3D") )
								{
									this.setString( "mView/lastpath/seg3d" , elm3.getTextContent() , "" , "seg3d save/load에서 가장 마지막에 열었던 Folder 경로" );
									bDocValid = true;
								}
								else if( nm3 == ("ExportReportPDF") )
								{
									this.setString( "mView/lastpath/exportreportpdf" , elm3.getTextContent() , "" , "buss report to pdf에서 가장 마지막에 열었던 Folder 경로" );
									bDocValid = true;
								}
								else if( nm3 == ("LastOpenDir") )
								{
									this.setString( "mView/lastpath/lastopendir" , elm3.getTextContent() , "" , "mView Open Files / Open Dirs에서 가장 마지막에 열었던 Folder 경로" );
									bDocValid = true;
								}
								else if( nm3 == ("LastOpenData") )
								{
									this.setString( "mView/lastloaded" , elm3.getTextContent() , "" , "mView에서 가장 마지막에 열었던 patient worklist + 경로 문자열" );
									bDocValid = true;
								}
							}
						}
					}
					else if( nm2 == ("EnableOperation") )
					{
						for( int l = 0 ; l < elm2.getChildNodes().getLength() ; l++ )
						{
							Node elm3 = elm2.getChildNodes().item(l);
							String nm3 = elm3.getNodeName();
							for( int m = 0 ; m < elm3.getChildNodes().getLength() ; m++ )
							{
								if( nm3 == ("ExportSegmentation") )
								{
									this.setBoolean( "mView/operation/enable/exportsegmentation" , elm3.getTextContent().equals("true") , false , "BUS에서 Segmentation을 그리고 Segmentation png를 Export 하는 기능을 사용할지 여부" );
									bDocValid = true;
								}
								else if( nm3 == ("BreastExtraction") )
								{
									this.setBoolean( "mView/operation/enable/breastextraction" , elm3.getTextContent().equals("true") , false , "Annotation / Measure에서 3D breast model을 위한 polyline3d의 사용과 그려진 polyline3d를 이용하여 breast surface model을 export하는 기능을 사용할지 여부" );
									bDocValid = true;
								}
								else if( nm3 == ("Segmentation3D") )
								{
									this.setBoolean( "mView/operation/enable/segmentation3d" , elm3.getTextContent().equals("true") , true , "MammouS2 data의 loading시 MPR view에 3D를 표시하고, 각 MPR 평면에서 mass를 표시하여 3d Report를 만드는 기능을 사용할지 여부" );
									bDocValid = true;
								}
							}
						}
					}
				}
			}
		}

		// legacy StorageService 서버 정보를 QRServers에 추가하고 저장
		if( svr.isValid() )
		{
			// saveJson persists the converted storage server immediately, independent of this
			// config's own Save.
			QRServers svrs = QRServers.getInstance();
			svrs.add( svr );
			svrs.saveJson();
		}

		// if xml file valid, then delete
		if( bDocValid )
		{
			// A failed delete is only logged and the method still returns true, so the same file
			// would be read again if this is called again.
			Path path = new File(xmlfile).toPath();
			try 
			{
				Files.deleteIfExists(path);
			}
			catch (Exception e) 
			{
				log.trace( "legacy config file delete failed." , e );
			}
		}

		return bDocValid;
	}

	/**
	* read legacy bus xml configuration file.
	* @param xmlfile xml file path
	* @return true : xml file exist and parsing success, false : xml file open / parsing fail
	*/
	public boolean LoadLegacy_busConfig( String xmlfile )
	{
		// Uses the same scheme as the AppConfig reader, this time for the PositionConfig element:
		// recognized tags map to keys, and the file is deleted once any tag is recognized.
		Document doc = XmlUtil.xmlLoad( xmlfile );
		if( doc == null )
		{
			log.trace( "LoadLegacy_busConfig - cannot load file : " + xmlfile );
			return false;
		}

		NodeList root = doc.getElementsByTagName("PositionConfig");
		if( root == null )
		{
			log.trace( "LoadLegacy_busConfig - cannot find tag 'PositionConfig'" );
			return false;
		}

		if( root.getLength() < 1 )
			return false;

		boolean bDocValid = false;

		// get previous settings
		Node rootNode = root.item(0);
		for( int j = 0 ; j < rootNode.getChildNodes().getLength() ; j++ )
		{
			Node elm = rootNode.getChildNodes().item(j);
			String nm = elm.getNodeName();

			if( nm.equals("LeftBreast") )
			{
				this.setString( "bus/diagnosis/leftbreast" , elm.getTextContent() , "L" , "Position에서 Left breast를 나타내는 기호 ex)L4-2-1" );
				bDocValid = true;
			}
			else if( nm.equals("RightBreast") )
			{
				this.setString( "bus/diagnosis/rightbreast" , elm.getTextContent() , "R" , "Position에서 Right breast를 나타내는 기호 ex)R4-2-1" );
				bDocValid = true;
			}
			else if( nm.equals("BaseSplitText") )
			{
				this.setString( "bus/diagnosis/basesplittext" , elm.getTextContent() , "-" , "Position에서 split을 나타내는 기호 ex)L4-2-1" );
				bDocValid = true;
			}
			else if( nm.equals("Direction") )
			{
				this.setString( "bus/diagnosis/direction" , elm.getTextContent() , "" , "Position에서 방향을 나타내는 기호 ex)L4-2-1" );
				bDocValid = true;
			}
			else if( nm.equals("Distance") )
			{
				this.setString( "bus/diagnosis/distance" , elm.getTextContent() , "" , "Position에서 거리를 나타내는 기호 ex)L4-2-1" );
				bDocValid = true;
			}
			else if( nm.equals("SizeBlank") )
			{
				this.setBoolean( "bus/diagnosis/sizeblank" , (elm.getTextContent().equals("true"))?true:false , true , "grouping시 size가 비어있는 data는 grouping 정보에서 제외 할 지 여부" );
				bDocValid = true;
			}
			// E,ASP,OP SCAR, parsing할 때 제외하는 사유 string
			else if( nm.equals("DeletePositionPatternText") )
			{
				this.setString( "bus/diagnosis/deletePositionPattern" , elm.getTextContent() , "E,ASP,OP SCAR" , "Position에서 parsing할 때 제외 할 문자열" );
				bDocValid = true;
			}
			else if( nm.equals("AiServerAddress") )
			{
				// AiServerAddress and OcrServerAddress both write the same key, so whichever
				// appears later in the file wins.
				this.setString( "common/server/AI_OCR/connect" , elm.getTextContent() , "http://192.168.10.227:3000"	,	"AI와 OCR api를 호출하는 server에 연결하기 위한 connect string" );
				bDocValid = true;
			}
			else if( nm.equals("OcrServerAddress") )
			{
				this.setString( "common/server/AI_OCR/connect" , elm.getTextContent() , "http://192.168.10.227:3000"	,	"AI와 OCR api를 호출하는 server에 연결하기 위한 connect string" );
				bDocValid = true;
			}
			// ip만 들어 있는 알려진 서버 주소에는 :7393을 추가함
			else if( nm.equals("ReportAddress") )
			{
				String strUrl = elm.getTextContent();
				String urlChk = strUrl.replaceAll("[^0-9.]","");
				if( urlChk.equals("192.168.0.202") || urlChk.equals("192.168.10.227")|| urlChk.equals("192.168.10.223") )
					strUrl += ":7393";
				this.setString( "common/server/Login_Report/connect" , strUrl , "http://192.168.0.202:7393" 	,	"Login과 BUS Report를 저장하는 server에 연결하기 위한 connect string" );
				bDocValid = true;
			}
			else if( nm.equals("AutoRun") )
			{
				this.setBoolean( "bus/diagnosis/autorun" , (elm.getTextContent().equals("true"))?true:false , false , "자동으로 diagnosis를 수행할 지 여부" );
				bDocValid = true;
			}
			else if( nm.equals("BreastRadius") )
			{
				// Calls setValue directly so the stored type is typeInt. The raw text is stored
				// even when it is not a number, and getInt then returns its fallback.
				this.setValue( "bus/diagnosis/breastradius" , elm.getTextContent() , ConfigItemType.typeInt , "6" , "breast의 반지름" );
				bDocValid = true;
			}
			else if( nm.equals("AutoCropNewVersion") )
			{
				this.setBoolean( "bus/diagnosis/autocropnewversion" , (elm.getTextContent().equals("true"))?true:false , false , "autocrop 함수를 새 버전의 함수로 사용 여부" );
				bDocValid = true;
			}
			else if( nm.equals("UserSetting") )
			{
				for( int k = 0 ; k < elm.getChildNodes().getLength() ; k++ )
				{
					Node elm2 = elm.getChildNodes().item(k);
					String nm2 = elm2.getNodeName();
					if( nm2 == ("LastPath") )
					{
						for( int l = 0 ; l < elm2.getChildNodes().getLength() ; l++ )
						{
							Node elm3 = elm2.getChildNodes().item(l);
							String nm3 = elm3.getNodeName();
							for( int m = 0 ; m < elm3.getChildNodes().getLength() ; m++ )
							{
								if( nm3 == ("ExportPDF") )
								{
									this.setString( "bus/lastpath/exportpdf" , elm3.getTextContent() , "" , "Report를 PDF로 Export할 때 마지막으로 저장된 path" );
									bDocValid = true;
								}
							}
						}
					}
				}
			}
			else if( nm.equals("OcrBatchedCount") )
			{
				this.setString( "bus/ocr/batchedcount" , elm.getTextContent() , "1" , "OCR을 한꼬번에 처리할 갯수" );
				bDocValid = true;
			}
			else if( nm.equals("AIServer") )
			{
				this.setBoolean( "bus/ai/breast/enable" , (elm.getTextContent().equals("true"))?true:false , true , "AI server를 사용할지 아니면 Local AI Bot을 사용할지의 여부. true이면 AI Server 사용" );
				bDocValid = true;
			}
			else if( nm.equals("UseAIResultDatabase") )
			{
				this.setBoolean( "bus/ai/breast/enableairesult" , (elm.getTextContent().equals("true"))?true:false , false , "AI server에서 저장한 결과를 받아올지, 아니면 AI server나 Bot을 통해서 매번 AI diagnosis를 수행할지 여부, true이면 AI diagnosis를 수행하지 않고 AI Server의 DB로부터 저장된 값을 받아옴" );
				bDocValid = true;
			}
			else if( nm.equals("AIResultBatchedCount") )
			{
				this.setInt( "bus/ai/breast/airesultbatchedcount" , EtcUtil.safeCastInt( elm.getTextContent() ) , 20 , "AI result를 보내거나 받아올 때 한꼬번에 처리할 갯수" );
				bDocValid = true;
			}
			else if( nm.equals("UseCustomSegmentation") )
			{
				this.setBoolean( "bus/customsegmentation/enable" , (elm.getTextContent().equals("true"))?true:false , false , "AI diagnosis를 통한 segmentation 외에 사용자가 직접 segmentation을 그리는 기능을 사용할 지 여부" );
				bDocValid = true;
			}
			else if( nm.equals("ExportSegmentation") )
			{
				this.setBoolean( "bus/exportsegmentation/enable" , (elm.getTextContent().equals("true"))?true:false , false , "segmentation에 따른 마스크 이미지를 export 하는 기능을 사용할 지 여부" );
				bDocValid = true;
			}
		}

		if( bDocValid )
		{
			Path path = new File(xmlfile).toPath();
			try 
			{
				Files.deleteIfExists(path);
			}
			catch (Exception e) 
			{
				log.trace( "legacy config file delete failed." , e );
			}
		}

		return bDocValid;
	}

	/**
	* read legacy bus property files in the given directory.
	* @param propertiesPath properties directory path
	* @return always true
	*/
	// trim이나 변환 없이 그대로 읽는다
    public boolean LoadLegacy_busProperties( String propertiesPath )
    {
		// config file ...............................................................
        LoadLegacy_bus_autoreportconfigProperties( propertiesPath + "/autoReportConfig.properties" );
        // Each reader returns false for a missing file, and all four results are ignored, hence
        // the constant true below.
        LoadLegacy_bus_configProperties( propertiesPath + "/config.properties" );
        LoadLegacy_bus_lengthtextareaProperties( propertiesPath + "/LengthTextArea.properties" );
        LoadLegacy_bus_positiontextareaProperties( propertiesPath + "/PositionTextArea.properties" );

        // Gives no signal of what was converted; check the keys themselves.
        return true;
    }

	/**
	* read legacy bus configuration.
	* @param propertiesfilename config file path
	* @return true : properties file exist and reading success, false : file open fail
	*/
	// trim이나 변환 없이 그대로 읽기만 한다
	private boolean LoadLegacy_bus_autoreportconfigProperties( String propertiesfilename )
	{
		// Every property is copied into a string map first, so presence can be tested key by key.
		Map<String, String> propMap = new HashMap<>();

		File config = new File(propertiesfilename);
		if( !config.exists() )
			return false;

		try 
		(
			InputStream input = new FileInputStream(propertiesfilename);
		) 
		{
			Properties prop = new Properties();
			// Properties.load reads the stream as ISO-8859-1 and processes escapes. Values keep
			// their trailing whitespace.
			prop.load(input);
			prop.forEach((key, value) -> {
				String strValue = value.toString();
				propMap.put(key.toString(), strValue);
			});

			if( propMap.containsKey("signature_001") ) {
				// The two-argument setString passes NOVALUE and an empty description, so the
				// default and description from initDefault are kept.
				this.setString( "bus/reportdata/signature" , propMap.get("signature_001") );
			}
			if( propMap.containsKey("popup_loc") ){
				this.setString( "bus/position/commentdialogposition" , propMap.get("popup_loc") );
			}
			if( propMap.containsKey("default_breast") ) {
				// setValue with typeInt keeps this key readable by getInt. The NOVALUE default and
				// blank description leave existing metadata alone.
				this.setValue( "bus/diagnosis/breastradius" , propMap.get("default_breast") , ConfigItemType.typeInt , NOVALUE , "" );
			}
			if( propMap.containsKey("descriptionCheck001_001") ) {
				// Compares ignoring case, unlike the XML readers, so "True" also counts as true
				// here.
				this.setBoolean( "bus/reportdata/echopatterncolumnscheckall" , propMap.get("descriptionCheck001_001").compareToIgnoreCase("true") == 0 );
			}
			if( propMap.containsKey("descriptionCheck002_001") ) {
				this.setBoolean( "bus/reportdata/shapecolumnscheckall" , propMap.get("descriptionCheck002_001").compareToIgnoreCase("true") == 0 );
			}
			if( propMap.containsKey("descriptionCheck003_001") ) {
				this.setBoolean( "bus/reportdata/orientationcolumnscheckall" , propMap.get("descriptionCheck003_001").compareToIgnoreCase("true") == 0 );
			}
			if( propMap.containsKey("descriptionCheck004_001") ) {
				this.setBoolean( "bus/reportdata/margincolumnscheckall" , propMap.get("descriptionCheck004_001").compareToIgnoreCase("true") == 0 );
			}
			if( propMap.containsKey("descriptionCheck005_001") ) {
				this.setBoolean( "bus/reportdata/lesionboundarycolumnscheckall" , propMap.get("descriptionCheck005_001").compareToIgnoreCase("true") == 0 );
			}
			if( propMap.containsKey("descriptionCheck006_001") ) {
				this.setBoolean( "bus/reportdata/acousticposteriorcolumnscheckall" , propMap.get("descriptionCheck006_001").compareToIgnoreCase("true") == 0 );
			}
			if( propMap.containsKey("descriptionCheck007_001") ) {
				this.setBoolean( "bus/reportdata/surroundingtissuecolumnscheckall" , propMap.get("descriptionCheck007_001").compareToIgnoreCase("true") == 0 );
			}
			if( propMap.containsKey("descriptionCheck008_001") ) {
				this.setBoolean( "bus/reportdata/calcificationscolumnscheckall" , propMap.get("descriptionCheck008_001").compareToIgnoreCase("true") == 0 );
			}
			if( propMap.containsKey("descriptionCheck009_001") ) {
				this.setBoolean( "bus/reportdata/lymphNodescolumnscheckall" , propMap.get("descriptionCheck009_001").compareToIgnoreCase("true") == 0 );
			}
			if( propMap.containsKey("descriptionCheck010_001") ) {
				this.setBoolean( "bus/reportdata/vascularitycolumnscheckall" , propMap.get("descriptionCheck010_001").compareToIgnoreCase("true") == 0 );
			}

			// 파일을 모두 읽었으니, 삭제한다
			Path path = new File(propertiesfilename).toPath();
			try 
			{
				Files.deleteIfExists(path);
			}
			catch (Exception e) 
			{
				log.trace( "legacy config file delete failed." , e );
			}

			// Returns true even when the delete above failed.
			return true;
		} 
		catch (Exception e) 
		{
			log.trace( "LoadLegacy_bus_autoreportconfigProperties failed." , e );
			return false;
		}
	}

	/**
	* read legacy bus comment template configuration.
	* @param propertiesfilename config file path
	* @return true : properties file exist and reading success, false : file open fail
	*/
	// trim이나 변환 없이 그대로 읽기만 한다
	private boolean LoadLegacy_bus_configProperties( String propertiesfilename )
	{
		Map<String, String> propMap = new HashMap<>();

		File config = new File(propertiesfilename);
		if( !config.exists() )
			return false;

		try 
		(
			InputStream input = new FileInputStream(propertiesfilename);
		) 
		{
			Properties prop = new Properties();
			prop.load(input);
			prop.forEach((key, value) -> {
				String strValue = value.toString();
				propMap.put(key.toString(), strValue);
			});
			// Keys are sorted as strings, so each template is built in key order. Lexicographic
			// order puts "type01_10" before "type01_2".
			Object[] mapkey = propMap.keySet().toArray();
			Arrays.sort(mapkey);
			String commentTmp = "";
			String breastTmp = "";
			String axillaTmp = "";
			for( int i = 0 ; i < mapkey.length ; i++ )
			{
				String nKey = mapkey[i].toString();
				// Only keys of at least six characters are tested for the type01, type02 and
				// type03 prefixes. Each match appends "//" and the value to its template.
				if( nKey.length() > 5 )
				{
					if( nKey.substring(0,6).equals("type01") ){
						commentTmp += "//" + propMap.get(nKey);
					} else if( nKey.substring(0,6).equals("type02") ){
						breastTmp +=  "//" + propMap.get(nKey);
					} else if( nKey.substring(0,6).equals("type03") ){
						axillaTmp +=  "//" + propMap.get(nKey);
					}
				}
				// A key whose first character is a digit also feeds the comment template. Example:
				// keys "1a", "type01_b" and "type02_c" with values x, y and z give a comment
				// template of "//x//y" and a breast template of "//z".
				if( nKey.substring(0,1).matches("\\d*(\\.\\d+)?")){
					commentTmp += "//" + propMap.get(nKey);
				}

			} 

			// All three templates are written even when empty, which replaces any existing value
			// with "".
			this.setString( "bus/reportdata/commenttemplete" , commentTmp );
			this.setString( "bus/reportdata/breasttemplete" , breastTmp );
			this.setString( "bus/reportdata/axillatemplete" , axillaTmp );

			// 파일을 모두 읽었으니, 삭제한다
			Path path = new File(propertiesfilename).toPath();
			try 
			{
				Files.deleteIfExists(path);
			}
			catch (Exception e) 
			{
				log.trace( "legacy config file delete failed." , e );
			}

			return true;
		} 
		catch (Exception e) 
		{
			log.trace( "LoadLegacy_bus_configProperties failed." , e );
			return false;
		}
	}

	/**
	* read legacy bus TextBox configuration.
	* @param propertiesfilename config file path
	* @return true : properties file exist and reading success, false : file open fail
	*/
	// trim이나 변환 없이 그대로 읽기만 한다
	private boolean LoadLegacy_bus_lengthtextareaProperties( String propertiesfilename )
	{
		File config = new File(propertiesfilename);
		if( !config.exists() )
			return false;

		try 
		(
			InputStream input = new FileInputStream(propertiesfilename);
		) 
		{
			Properties prop = new Properties();
			prop.load(input);
			prop.forEach((key, value) -> {
				String strValue = value.toString();
				// Each property key becomes a child of the LengthTextArea node. A key containing /
				// or \ nests deeper, because parseKey splits the joined string again.
				this.setString( "bus/ocr/area/LengthTextArea/"+key.toString() , strValue );
			});

			// 파일을 모두 읽었으니, 삭제한다
			Path path = new File(propertiesfilename).toPath();
			try 
			{
				Files.deleteIfExists(path);
			}
			catch (Exception e) 
			{
				log.trace( "legacy lengthtextarea file delete failed." , e );
			}

			return true;
		} 
		catch (Exception e) 
		{
			log.trace( "LoadLegacy_bus_lengthtextareaProperties failed." , e );
			return false;
		}
	}

	/**
	* read legacy bus TextBox configuration.
	* @param propertiesfilename config file path
	* @return true : properties file exist and reading success, false : file open fail
	*/
	// trim이나 변환 없이 그대로 읽기만 한다
	private boolean LoadLegacy_bus_positiontextareaProperties( String propertiesfilename )
	{
		File config = new File(propertiesfilename);
		if( !config.exists() )
			return false;

		try 
		(
			InputStream input = new FileInputStream(propertiesfilename);
		) 
		{
			Properties prop = new Properties();
			prop.load(input);
			prop.forEach((key, value) -> {
				String strValue = value.toString();
				// Same mapping as the length reader, under the PositionTextArea node.
				this.setString( "bus/ocr/area/PositionTextArea/"+key.toString() , strValue );
			});

			// 파일을 모두 읽었으니, 삭제한다
			Path path = new File(propertiesfilename).toPath();
			try 
			{
				Files.deleteIfExists(path);
			}
			catch (Exception e) 
			{
				log.trace( "legacy positiontextarea file delete failed." , e );
			}

			return true;
		} 
		catch (Exception e) 
		{
			log.trace( "LoadLegacy_bus_positiontextareaProperties failed." , e );
			return false;
		}
	}

	/**
	* read legacy report configuration file.
	* @param xmlfile xml file path
	* @return true : xml file exist and parsing success, false : xml file open / parsing fail
	*/
	public boolean LoadLegacy_reportConfig( String xmlfile )
	{
		// Reads the SettingConfig element the same way. The check-all defaults are TRUE for the
		// first three columns and FALSE for the rest, matching initDefault.
		Document doc = XmlUtil.xmlLoad( xmlfile );
		if( doc == null )
		{
			log.trace( "LoadLegacy_reportConfig - cannot load file : " + xmlfile );
			return false;
		}

		NodeList root = doc.getElementsByTagName("SettingConfig");
		if( root == null )
		{
			log.trace( "LoadLegacy_reportConfig - cannot find tag 'SettingConfig'" );
			return false;
		}

		if( root.getLength() < 1 )
			return false;

		boolean bDocValid = false;

		// get previous settings
		Node rootNode = root.item(0);
		for( int j = 0 ; j < rootNode.getChildNodes().getLength() ; j++ )
		{
			Node elm = rootNode.getChildNodes().item(j);
			String nm = elm.getNodeName();

			if( nm.equals("EchoPatternColumnsCheckAll") )
			{
				// Exact lowercase "true" only, as in the other XML readers.
				this.setBoolean( "bus/reportdata/echopatterncolumnscheckall" , (elm.getTextContent().equals("true"))?true:false , true , "Echo Pattern 열의 checkAll의 상태" );
				bDocValid = true;
			}
			else if( nm.equals("ShapeColumnCheckedAll") )
			{
				this.setBoolean( "bus/reportdata/shapecolumnscheckall" , (elm.getTextContent().equals("true"))?true:false , true , "Shape 열의 checkAll의 상태" );
				bDocValid = true;
			}
			else if( nm.equals("OrientationColumnCheckedAll") )
			{
				this.setBoolean( "bus/reportdata/orientationcolumnscheckall" , (elm.getTextContent().equals("true"))?true:false , true , "Orientation 열의 checkAll의 상태" );
				bDocValid = true;
			}
			else if( nm.equals("MarginColumnCheckedAll") )
			{
				this.setBoolean( "bus/reportdata/margincolumnscheckall" , (elm.getTextContent().equals("true"))?true:false , false , "Margin 열의 checkAll의 상태" );
				bDocValid = true;
			}
			else if( nm.equals("LesionBoundaryColumnCheckedAll") )
			{
				this.setBoolean( "bus/reportdata/lesionboundarycolumnscheckall" , (elm.getTextContent().equals("true"))?true:false , false , "Lesion Boundary 열의 checkAll의 상태" );
				bDocValid = true;
			}
			else if( nm.equals("AcousticPosteriorColumnCheckedAll") )
			{
				this.setBoolean( "bus/reportdata/acousticposteriorcolumnscheckall" , (elm.getTextContent().equals("true"))?true:false , false , "Acoustic Posterior 열의 checkAll의 상태" );
				bDocValid = true;
			}
			else if( nm.equals("SurroundingTissueColumnCheckedAll") )
			{
				this.setBoolean( "bus/reportdata/surroundingtissuecolumnscheckall" , (elm.getTextContent().equals("true"))?true:false , false , "Surrounding Tissue 열의 checkAll의 상태" );
				bDocValid = true;
			}
			else if( nm.equals("CalcificationsColumnCheckedAll") )
			{
				this.setBoolean( "bus/reportdata/calcificationscolumnscheckall" , (elm.getTextContent().equals("true"))?true:false , false , "Calcifications 열의 checkAll의 상태" );
				bDocValid = true;
			}
			else if( nm.equals("LymphNodesColumnCheckedAll") )
			{
				this.setBoolean( "bus/reportdata/lymphNodescolumnscheckall" , (elm.getTextContent().equals("true"))?true:false , false , "LymphNodes 열의 checkAll의 상태" );
				bDocValid = true;
			}
			else if( nm.equals("VascularityColumnCheckedAll") )
			{
				this.setBoolean( "bus/reportdata/vascularitycolumnscheckall" , (elm.getTextContent().equals("true"))?true:false , false , "Vascularity 열의 checkAll의 상태" );
				bDocValid = true;
			}
			else if( nm.equals("Signature") )
			{
				this.setString( "bus/reportdata/signature" , elm.getTextContent() , "" , "Signature 의사의 서명" );
				bDocValid = true;
			}
			else if( nm.equals("CommentTemplete") )
			{
				this.setString( "bus/reportdata/commenttemplete" , elm.getTextContent() , "" , "미리 등록해 놓은 Comment들 Templete" );
				bDocValid = true;
			}
			else if( nm.equals("BreastTemplete") )
			{
				this.setString( "bus/reportdata/breasttemplete" , elm.getTextContent() , "" , "미리 등록해 놓은 Breast Comment들 Templete" );
				bDocValid = true;
			}
			else if( nm.equals("AxillaTemplete") )
			{
				this.setString( "bus/reportdata/axillatemplete" , elm.getTextContent() , "" , "미리 등록해 놓은 Axilla Comment들 Templete" );
				bDocValid = true;
			}
			else if( nm.equals("MassListCommentTemplete") )
			{
				this.setString( "bus/reportdata/massListcommentTemplete" , elm.getTextContent() , "" , "미리 등록해 놓은 MassList의 Comment들 Templete" );
				bDocValid = true;
			}
			else if( nm.equals("ScreenPos") )
			{
				this.setString( "bus/position/screenposition" , elm.getTextContent() , "0,0" , "Screen의 Left Top 좌표" );
				bDocValid = true;
			}
			else if( nm.equals("PopupLoc") )
			{
				this.setString( "bus/position/commentdialogposition" , elm.getTextContent() , "815,35" , "Comment Dialog의  Left Top 좌표" );
				bDocValid = true;
			}
		}

		if( bDocValid )
		{
			Path path = new File(xmlfile).toPath();
			try 
			{
				Files.deleteIfExists(path);
			}
			catch (Exception e) 
			{
				log.trace( "legacy config file delete failed." , e );
			}
		}

		return bDocValid;
	}

	/**
	* reset all values to default
	* @param parent tree item to reset
	* @return success reset true, fail false
	*/
	private boolean ResetToDefault( TreeItem<ConfigItem> parent )
	{
		if( parent == null )
		{
			log.trace( "GlobalConfig ResetToDefault : treeitem is null" );
			return false;
		}

		// current
		parent.getValue().value = parent.getValue().defvalue;
		// Every node, the root and intermediate path nodes included, takes its defvalue and a new
		// timestamp. The fresh stamp makes the reset win the merge in the next Save.
		parent.getValue().lastUpdated = LocalDateTime.now();

		for( TreeItem<ConfigItem> item : parent.getChildren() )
			ResetToDefault(item);
		return true;
	}

	/**
	* reset all values to default
	* @return success reset true, fail false
	*/
	public boolean ResetToDefault()
	{
		// Changes only the tree in memory; Save must be called to persist the reset.
		return ResetToDefault( rootItem );
	}

	/**
	* Save configuration contents to a json file, overwrite if needed.
	* json file is dynamically updated by ui items, so file may be changed externally on saving. 
	* if so, load old file and merge configuration with new configuration.
	* @param jsonfile output file path
	* @return normal state true, or error state false
	*/
	public boolean Save( String jsonfile )
	{
		// A null or blank path means the default config.json location.
		if( jsonfile == null || jsonfile.isBlank() )
			jsonfile = getDefaultConfigPath();

		// NOTE. 파일 다운후 수정되었을 가능성이 있으니, 읽기 먼저 수행하여 merge한다
		Load( jsonfile );

		// Load has already run, so file entries newer than the in-memory ones replaced them and
		// the tree serialized here is the merge. A missing or unreadable file only makes that Load
		// return false, and the save continues.
		JsonObject json = this.toJson();
		Gson gson = JsonUtil.createGson();
		String strJson = gson.toJson(json);

		// FILE SAVE
		File fileJson = new File(jsonfile);

		// if path folder doesn't exist, make folder
		if( !fileJson.getParentFile().exists() )
			fileJson.getParentFile().mkdirs();

		if( fileJson.exists() )
		{
			try 
			{
				// The old file is removed before writing. If the removal fails, the method returns
				// false and the file keeps its previous content.
				Files.delete( Paths.get( fileJson.getPath()) );
			} 
			catch (IOException e) 
			{
				log.trace( "GlobalConfig.Save : " + e.getMessage() );
				e.printStackTrace();
				return false;
			}
		}

		try 
		{
			// UTF-8 is set explicitly, matching the UTF-8 decoding in Load.
			try( FileOutputStream fos = new FileOutputStream( jsonfile );
				BufferedWriter out = new BufferedWriter( new OutputStreamWriter(fos, StandardCharsets.UTF_8) ) )
			{
				out.write(strJson);
				out.flush();
				// flush pushes the buffered text into the stream, and sync forces it to disk
				// before the method reports success.
				fos.getFD().sync();
			}
		} 
		catch (Exception e) 
		{
			log.trace( "Config.Save : " + e.getMessage() );
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	* Load configuration settings from json file, overwrite if no option exist.
	* @param jsonfile configuration json file path
	* @return normal state true, or error state false
	*/
	public boolean Load( String jsonfile )
	{
		if( jsonfile == null || jsonfile.isBlank() )
		{
			log.trace( "GlobalConfig.Load : path is null or empty." );
			return false;
		}

		JsonObject jsonobject = new JsonObject();
		try	
		{
			// text parameter도 encoding 값을 설정한다, 이값이 없을경우 euc-kr으로 auto-detect됨
			String textJson = new String( Files.readAllBytes( Paths.get(jsonfile) ) , StandardCharsets.UTF_8 );
			// The cast fails when the top level is not a JSON object. That exception, like a
			// missing file, is caught and returns false with the tree untouched.
			jsonobject = (JsonObject)JsonParser.parseString( textJson );
		} 
		catch (Exception e) 
		{
			log.trace( "GlobalConfig.Load : " + e.getMessage() );
			e.printStackTrace();
			return false;
		}

		// 기존 항목에 merge한다. 이미 읽은 내용이 있다면 tree item key 수준으로 비교하고, lastupdated가 더 최근인 값만 반영한다.
		if( fromJson( jsonobject , false ) )
			return true;
		else
			return false;
	}
	



	// string type value

	public boolean setString( String key , String value )
	{
		// Passes NOVALUE and an empty description, which setValue reads as "leave the existing
		// default and description as they are".
		return setValue( key, value , ConfigItemType.typeString , NOVALUE , "" );
	}

	public boolean setString( String key , String value , String defvalue )
	{
		// For an existing item, a blank defvalue is ignored too, so passing "" cannot clear a
		// default.
		return setValue( key, value , ConfigItemType.typeString , defvalue , "" );
	}

	public boolean setString( String key , String value , String defvalue , String description )
	{
		return setValue( key, value , ConfigItemType.typeString , defvalue , description );
	}

	public String getString( String key , String defvalue )
	{
		// Reads the raw value, not defvalue, then rejects NOVALUE, NOTFOUND, a non-string type and
		// blank text. Example: a typeInt item holding "5" returns defvalue here even though text
		// is present.
		String value = getValue(key);

		if( value == null || value.equals(NOVALUE) || value.equals(NOTFOUND) )
			return defvalue;

		if( getType(key) != ConfigItemType.typeString )
			return defvalue;

		if( value.isBlank() )
			return defvalue;
		else
			return value;
	}

	public String getString( String key )
	{
		// The type is checked first. A NOVALUE value is then replaced by the item's own default,
		// and a missing key gives null. An empty value comes back as "", not null.
		if( getType(key) != ConfigItemType.typeString )
			return null;

		String value = getValueOrDefault(key);
		if( value.equals(NOVALUE) || value.equals(NOTFOUND) )
			return null;
		else
			return value;
	}

	public String getStringDefault( String key )
	{
		// Returns null both for a non-string item and for an item whose default was never set.
		if( getType(key) != ConfigItemType.typeString )
			return null;

		String value = getDefault(key);
		if( value.equals(NOVALUE) || value.equals(NOTFOUND) )
			return null;
		else
			return value;
	}

	/**
	* get child items of matched key item as map<> string pairs
	* @param key parent key of child items
	* @return map of which first is key and second is value of child item
	*/
	public Map<String,String> getStringMap(String key)
	{
		// Always returns a new HashMap, which stays empty when the key does not resolve.
		Map<String,String> result = new HashMap<>();

		// key parsing
		String[] keys = parseKey( key );
		if( keys == null )
			return result;

		// match items
		TreeItem<ConfigItem> parent = rootItem;
		for( String pathKey : keys )
		{
			FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered( new KeyMatcher(pathKey) );
			if( found == null || found.size() == 0 )
				return result;
			parent = found.get(0);
		}
		if( parent == null )
			return result;

		// adds child list
		ObservableList<TreeItem<ConfigItem>> children = parent.getChildren();
		for( TreeItem<ConfigItem> child : children )
		{
			ConfigItem ci = child.getValue();
			if( ci == null || !ci.isValid() )
				continue;
			// Raw values are used, so NOVALUE items appear with the marker text and defaults are
			// never substituted. Children whose keys differ only in case would land under separate
			// map keys.
			result.put( ci.key, ci.value );
		}
		return result;
	}

	// boolean type value
	
	public boolean setBoolean( String key , boolean value )
	{
		// Stored as uppercase TRUE or FALSE, the same form initDefault uses.
		return setValue( key, (value?"TRUE":"FALSE") , ConfigItemType.typeBoolean , NOVALUE, "" );
	}

	public boolean setBoolean( String key , boolean value , boolean defvalue )
	{
		return setValue( key, (value?"TRUE":"FALSE") , ConfigItemType.typeBoolean , (defvalue?"TRUE":"FALSE"), "" );
	}

	public boolean setBoolean( String key , boolean value , boolean defvalue , String description )
	{
		return setValue( key, (value?"TRUE":"FALSE") , ConfigItemType.typeBoolean , (defvalue?"TRUE":"FALSE"), description );
	}

	public boolean getBoolean( String key , boolean defvalue )
	{
		// A missing key, a NOVALUE value or a non-boolean type gives the fallback; the item's own
		// default is not consulted. Any other text reads as false unless it is "true" in some
		// case. Example: a stored "yes" returns false, not the fallback.
		String value = getValue(key);
		if( value.equals(NOVALUE) || value.equals(NOTFOUND) )
			return defvalue;

		if( getType(key) != ConfigItemType.typeBoolean )
			return defvalue;
		
		return (value.compareToIgnoreCase("TRUE") == 0); 
	}


	// int type value 

	public boolean setInt( String key , int value )
	{
		// Integer.toString gives plain decimal text such as "-5", which Integer.parseInt in getInt
		// reads back.
		return setValue( key, Integer.toString(value) , ConfigItemType.typeInt , NOVALUE , "" );
	}

	public boolean setInt( String key , int value, int defvalue )
	{
		return setValue( key, Integer.toString(value) , ConfigItemType.typeInt , Integer.toString(defvalue) , "" );
	}

	public boolean setInt( String key , int value, int defvalue , String description )
	{
		return setValue( key, Integer.toString(value) , ConfigItemType.typeInt , Integer.toString(defvalue) , description );
	}

	public int getInt( String key , int defvalue )
	{
		// Example: the text " 7" fails Integer.parseInt because of its leading space and returns
		// the fallback, and so does a typeString item holding "8".
		String value = getValue(key);
		if( value.equals(NOVALUE) || value.equals(NOTFOUND) )
			return defvalue;

		if( getType(key) != ConfigItemType.typeInt )
			return defvalue;
		
		try 
		{
			return Integer.parseInt( value );
		}
		catch(Exception e)
		{
			return defvalue;
		}
	}


	// double type value 

	public boolean setDouble( String key , double value )
	{
		// Double.toString can produce exponent form, such as 1.0E-4 for 0.0001. getDouble reads
		// the text back through EtcUtil.safeCastDbl.
		return setValue( key, Double.toString(value) , ConfigItemType.typeDouble , NOVALUE , "" );
	}

	public boolean setDouble( String key , double value, double defvalue )
	{
		return setValue( key, Double.toString(value) , ConfigItemType.typeDouble , Double.toString(defvalue) , "" );
	}

	public boolean setDouble( String key , double value, double defvalue , String description )
	{
		return setValue( key, Double.toString(value) , ConfigItemType.typeDouble , Double.toString(defvalue) , description );
	}

	public double getDouble( String key , double defvalue )
	{
		String value = getValue(key);
		if( value.equals(NOVALUE) || value.equals(NOTFOUND) )
			return defvalue;

		if( getType(key) != ConfigItemType.typeDouble )
			return defvalue;
		
		try 
		{
			return EtcUtil.safeCastDbl( value );
		}
		catch(Exception e)
		{
			return defvalue;
		}
	}


	// font type value

	private String font2str( Font value )
	{
		// A null font is stored as "", which str2font turns back into the default font.
		if( value == null )
			return "";

		StringJoiner sj = new StringJoiner(",");
		// The four fields are joined with commas without escaping. A family or name that itself
		// contains a comma gives more than four parts and is read back as the default font.
		sj.add( value.getFamily() );
		sj.add( value.getName() );
		sj.add( value.getStyle() );
		sj.add( Double.toString( value.getSize() ) );

		return sj.toString();
	}

	private Font str2font( String value )
	{
		if( value == null || value.isBlank() )
		{
			log.trace( "str2font failed. {}" , value );
			// Falls back to Font.getDefault rather than null, so getFont hands callers a font on
			// every failure path.
			return Font.getDefault();
		}

		// 예외 상황 처리까지 반영
		String[] fontitems = value.split(",");
		// Exactly four parts are required; both fewer and more fall back to the default.
		if( fontitems.length != 4 ) 
		{
			log.trace( "str2font failed. {}" , value );
			return Font.getDefault();
		}

		try 
		{
			FontWeight weight = FontWeight.findByName( fontitems[2] );
			FontPosture posture = FontPosture.findByName( fontitems[2] );
			// The size is the fourth field, and only the first field, the family, is passed to
			// Font.font as the face.
			return Font.font( fontitems[0], weight, posture , EtcUtil.safeCastDbl(fontitems[3]) );
		}
		catch( Exception e )
		{
			log.trace( "str2font failed. {}" , value , e );
			return Font.getDefault();
		}
	}

	public boolean setFont( String key , Font value )
	{
		return setValue( key, font2str(value) , ConfigItemType.typeFont , NOVALUE , "" );
	}

	public boolean setFont( String key , Font value, Font defvalue )
	{
		return setValue( key, font2str(value) , ConfigItemType.typeFont , font2str(defvalue) , "" );
	}

	public boolean setFont( String key , Font value, Font defvalue , String description )
	{
		return setValue( key, font2str(value) , ConfigItemType.typeFont , font2str(defvalue) , description );
	}

	public Font getFont( String key )
	{
		String value = getValue(key);
		if( value.equals(NOVALUE) || value.equals(NOTFOUND) )
			return Font.getDefault();

		if( getType(key) != ConfigItemType.typeFont )
			return Font.getDefault();
		
		return str2font(value);
	}

	// color type value

	private String color2str( Color value )
	{
		if( value == null )
			return "";

		StringJoiner sj = new StringJoiner(",");
		// Components are doubles in the 0..1 range. Example: Color.WHITE becomes
		// "1.0,1.0,1.0,1.0".
		sj.add( Double.toString( value.getRed() ) );
		sj.add( Double.toString( value.getGreen() ) );
		sj.add( Double.toString( value.getBlue() ) );
		sj.add( Double.toString( value.getOpacity() ) );

		return sj.toString();
	}

	private Color str2color( String value )
	{
		if( value == null || value.isBlank() )
		{
			log.trace( "str2color failed. {}" , value );
			// Returns null on every failure, and getColor turns that into the caller's fallback.
			return null;
		}

		// 예외 상황 처리까지 반영
		String[] coloritems = value.split(",");
		if( coloritems.length != 4 ) 
		{
			log.trace( "str2color failed. {}" , value );
			return null;
		}

		try 
		{
			// Components outside 0..1 make the Color constructor throw, which the catch below
			// turns into null.
			return new Color( EtcUtil.safeCastDbl(coloritems[0]) , EtcUtil.safeCastDbl(coloritems[1]) , EtcUtil.safeCastDbl(coloritems[2]) , EtcUtil.safeCastDbl(coloritems[3]) );
		}
		catch( Exception e )
		{
			log.trace( "str2color failed. {}" , value , e );
			return null;
		}
	}

	/**
	 * A null color is stored as "". getColor then fails to parse it and returns its fallback.
	 */
	public boolean setColor( String key , Color value )
	{
		return setValue( key, color2str(value) , ConfigItemType.typeColor , NOVALUE , "" );
	}

	public boolean setColor( String key , Color value, Color defvalue )
	{
		return setValue( key, color2str(value) , ConfigItemType.typeColor , color2str(defvalue) , "" );
	}

	public boolean setColor( String key , Color value, Color defvalue , String description )
	{
		return setValue( key, color2str(value) , ConfigItemType.typeColor , color2str(defvalue) , description );
	}

	public Color getColor( String key , Color defvalue )
	{
		String value = getValue(key);
		if( value.equals(NOVALUE) || value.equals(NOTFOUND) )
			return defvalue;

		if( getType(key) != ConfigItemType.typeColor )
			return defvalue;
		
		try 
		{
			Color col = str2color(value);
			if( col != null )
				return col;
			else
				return defvalue;
		}
		catch(Exception e)
		{
			return defvalue;
		}
	}

	/**
	* normalize a server url : strips quotes, trailing slash and scheme,
	* adds :7393 to a bare ip, and prefixes http:// or https://.
	* @param input url string
	* @return normalized url string
	*/
	public String convertUrl( String input )
	{
		// Returns "" for null, and returns input shorter than five characters unchanged. Example:
		// "abcd" comes back as "abcd" with no scheme.
		String strUrlMain = "";
		if( input == null )
			return strUrlMain;

		// 길이 체크
		if( input.length() < 5 )
			return input;
		// The scheme is chosen from the first five characters of the original input, before any
		// trimming. Only text starting with https, in any case, keeps https; everything else, ftp
		// included, becomes http.
		String strUrlLeft5 = input.substring(0,5).toLowerCase();

		String text = input;

		// Quoted input is treated as final: every double quote is removed and nothing else is
		// normalized, so a trailing slash stays and no scheme is added.
		if( text.startsWith("\"")){
			text = text.replaceAll("\"","");
			strUrlMain = text;

			return strUrlMain;
		}
		
		// text 끝의 / 제거
		if( text.endsWith("/") )
			text = text.substring( 0 , text.length()-1 );

		// Only one trailing slash has been removed at this point; "host//" keeps one slash.
		String strUrl = text;

		// Everything up to and including the first "//" is dropped, so any scheme is stripped
		// before http or https is added back.
		if( strUrl.contains("//") ) {
			strUrl = strUrl.substring( strUrl.indexOf("//") + 2 );
		}

		// Keeps only digits and dots, to tell a bare dotted number from a host name.
		String urlChk = strUrl.replaceAll("[^0-9.]","");
		if( !strUrl.contains(":") && strUrl.equals(urlChk) && !urlChk.contains("..") )
			strUrl = urlChk + ":7393";
		if( strUrlLeft5.equals("https") )
			strUrlMain = "https://" + strUrl; 
		else
			strUrlMain = "http://" + strUrl; 

		log.trace( "strUrlMain: " + strUrlMain );

		return strUrlMain;
	}

	/**
	* get bounds for pid screen capture function (ocr via pid).
	* configuration retrieve key to path : mView/ocr/capture/pid/*
	* @return capture rectangle area for pid screen capture
	*/
	public Rectangle getCapturePidRc()
	{
		// Each part falls back on its own, so one non-integer or wrongly typed entry leaves the
		// other three as stored.
		int x = getInt( "mView/ocr/capture/pid/x" , 0 );
		int y = getInt( "mView/ocr/capture/pid/y" , 0 );
		int width = getInt( "mView/ocr/capture/pid/w" , 1920 );
		int height = getInt( "mView/ocr/capture/pid/h" , 1080 );

		log.trace( "get PID OCR area : x{},y{} ~ w{},h{}" , x , y , width , height );

		return new Rectangle( x, y, width, height );
	}

	/**
	* set bounds for pid screen capture function (ocr via pid).
	* configuration storing key to path : mView/ocr/capture/pid/*
	* @param rc capture rectangle value to save
	*/
	public void setCapturePidRc( Rectangle rc )
	{
		// 빈 영역이면 처리 안함
		if( rc.isEmpty() )
			return;

		// Reached only for a rectangle with positive width and height. The short setInt overload
		// keeps the defaults registered by initDefault as they are.
		setInt( "mView/ocr/capture/pid/x" , rc.x );
		setInt( "mView/ocr/capture/pid/y" , rc.y );
		setInt( "mView/ocr/capture/pid/w" , rc.width );
		setInt( "mView/ocr/capture/pid/h" , rc.height );

		log.trace( "set PID OCR area : x{},y{} ~ w{},h{}" , rc.x , rc.y , rc.width , rc.height );
	}

	/**
	* get last accessed mView worklist configuration, check patient folder.
	* configuration key to path : mView/lastloaded
	* example : dir;d:\patient_dicomdir\
	* @return true : saved configuration is folder worklist, false : not a folder worklist
	*/
	public boolean isLastOpenDataDir()
	{
		// getString applies the item's default, which initDefault sets to "", so an untouched
		// setting reads as not a folder list.
		String lastOpenData = getString("mView/lastloaded");
		if( lastOpenData.isBlank() == false )
		{
			// The prefix test ignores case. Text starting with DICOMDIR; does not start with DIR;,
			// so the three checks never overlap.
			if( lastOpenData.toUpperCase().startsWith("DIR;") )
				return true;
		}
		return false;
	}

	/**
	* get last accessed mView worklist configuration, check files(worklist).
	* configuration key to path : mView/lastloaded
	* example : file;d:\test1.dcm;d:\test2.dcm;d:\test3.dcm;
	* @return true : saved configuration is files worklist, false : not a files worklist
	*/
	public boolean isLastOpenDataFiles()
	{
		// Same test as isLastOpenDataDir, with the FILE; prefix.
		String lastOpenData = getString("mView/lastloaded");
		if( lastOpenData.isBlank() == false )
		{
			if( lastOpenData.toUpperCase().startsWith("FILE;") )
				return true;
		}
		return false;
	}

	/**
	* get last accessed mView worklist configuration, check dicomdir.
	* configuration key to path : mView/lastloaded
	* example : dicomdir;d:\patient_dicomdir;
	* @return true : saved configuration is dicomdir worklist, false : not a dicomdir worklist
	*/
	public boolean isLastOpenDataDICOMDir()
	{
		// Same test with the DICOMDIR; prefix.
		String lastOpenData = getString("mView/lastloaded");
		if( lastOpenData.isBlank() == false )
		{
			if( lastOpenData.toUpperCase().startsWith("DICOMDIR;") )
				return true;
		}
		return false;
	}
	

	/**
	* update study date from/to data from mView.
	* input example : LocalDate from = Config.getInstance().getStudyDate().getK();
	* input example : LocalDate to = Config.getInstance().getStudyDate().getV();
	* @param from LocalDate from item
	* @param to LocalDate to item
	* @param duration combobox item string from mView
	* @param bChangeDuration parameter for who is update : 
	* true = duration is selected from mView combobox, from to is not set
	* false = from to text is selected from mView dateedit, and duration is All(no set)
	* @return true : configuration changed, false : no changed.
	*/
	public boolean updateStudyDate( LocalDate from , LocalDate to , String duration , boolean bChangeDuration  )
	{
		// update the study date 
		boolean bchange = false;
		// Reads the current state first: the combo label and the from/to pair, both derived from
		// the single stored fromto text.
		String studyduration = getStudyDateComboString();
		Pair<LocalDate,LocalDate> studydates = getStudyDate();

		log.trace( "updateStudyDate - {} -> {}, {}" , from , to , studyduration );

		// 콤보에서 선택한 문자열을 조사하는 경우와 내부 from , to를 변경한 경우를 parameter bChangeDuration으로 구분하여 사용 
		if( bChangeDuration )
		{
			// Combo path: a different label is stored as is in fromto, the same key that holds
			// date ranges, saved at once, and true is returned. The same label falls through to
			// the end and returns false.
			if( duration.compareToIgnoreCase(studyduration) != 0 )
			{
				studyduration = duration;
				from = null;
				to = null;
				setString( "mView/search/fromto" , studyduration );
				// config를 저장해서 최종 종료시 업데이트 한다.
				Save(null);
				return true;
			}
		}
		else
		{
			// A side counts as changed when exactly one of the two dates is null, or both are set
			// and differ; two nulls are equal. A change on either side also switches the label to
			// All.
			if( (from != null || studydates.getK() != null) && (from == null || studydates.getK() == null || from.compareTo(studydates.getK()) != 0) )
			{
				// Only the temporary pair is written. What persists is the fromto string built
				// below from the arguments.
				studydates.setK( from );
				studyduration = "All";
				duration = "All";
				bchange = true;
			}
			if( (to != null || studydates.getV() != null) && ( to == null || studydates.getV() == null || to.compareTo(studydates.getV()) != 0 ) )
			{
				studydates.setV( to );
				studyduration = "All";
				duration = "All";
				bchange = true;
			}
		}
		log.trace( "updateStudyDate  Changed {}  {} - {}", bchange , studydates.getK() , studydates.getV() );	

		// 최종 변화가 있을때 처리
		if(bchange)
		{
			String strFrom = "";
			String strTo = "";
			if( from != null )
				strFrom = from.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
			if( to != null )
				strTo = to.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

			log.trace( "setStudyDate from {} - {}", strFrom , strTo );	

			// Stored as yyyy-MM-dd~yyyy-MM-dd, with an empty side for null. getStudyDate splits on
			// ~ and reads an empty side back as null.
			setString( "mView/search/fromto" , strFrom + "~" + strTo );
			
			// config를 저장해서 최종 종료시 업데이트 한다.
			Save(null);

			// Save(null) just above writes the default config file, merging in its current content
			// first.
			return true;
		}
		return false;
    }

	/**
	* get the search day period string
	* @return period string (Today ~ 3 years, and All)
	*/
	public String getStudyDateComboString(  )
	{
		// Any fromto text that is not a period label, a stored date range included, reads as All.
		// Matching ignores case but returns the canonical spelling.
		String strValue = getString("mView/search/fromto");
		if( strValue.isBlank() || strValue.compareTo(NOTFOUND) == 0 || strValue.compareTo(NOVALUE) == 0 )
			return "All";

		if( strValue.compareToIgnoreCase( "Today" ) == 0 )
			return "Today";
		else if( strValue.compareToIgnoreCase( "1 Week" ) == 0 )
			return "1 Week";
		else if( strValue.compareToIgnoreCase( "2 Week" ) == 0 )
			return "2 Week";
		else if( strValue.compareToIgnoreCase( "1 Month" ) == 0 )
			return "1 Month";
		else if( strValue.compareToIgnoreCase( "3 Month" ) == 0 )
			return "3 Month";
		else if( strValue.compareToIgnoreCase( "6 Month" ) == 0 )
			return "6 Month";
		else if( strValue.compareToIgnoreCase( "1 Year" ) == 0 )
			return "1 Year";
		else if( strValue.compareToIgnoreCase( "2 Year" ) == 0 )
			return "2 Year";
		else if( strValue.compareToIgnoreCase( "3 Year" ) == 0 )
			return "3 Year";
		else
			return "All";
	}

	/**
	* get the search model from/to date
	* @return pair of from/to dates, each value might be null
	*/
	public Pair<LocalDate,LocalDate> getStudyDate(  )
	{
		// Both dates start null, and a blank or unresolved setting returns that null pair.
		LocalDate from = null;
		LocalDate to = null;
		String strValue = getString("mView/search/fromto");
		if( strValue.isBlank() || strValue.compareTo(NOTFOUND) == 0 || strValue.compareTo(NOVALUE) == 0 )
			return new Pair<LocalDate,LocalDate>( from , to );

		// A limit of -1 keeps empty pieces, so "X~" still gives two parts with an empty right
		// side. Text with no ~ or with more than one is treated as a period label.
		String strValues[] = strValue.split( "~" , -1 );
		if( strValues.length != 2 ) 
		{
			// from to가 아닌 상태별 날짜 설정의 경우 처리
			Calendar calsd = Calendar.getInstance();
			// Periods count back from today with Calendar arithmetic and end today. "1 Month"
			// subtracts one calendar month, so its span in days depends on the month.
			LocalDate ldtsd = LocalDate.now();

			if( strValue.compareToIgnoreCase( "Today" ) == 0 )
				return new Pair<LocalDate,LocalDate>( ldtsd , ldtsd );
			if( strValue.compareToIgnoreCase( "1 Week" ) == 0 )
			{
				calsd.add( Calendar.DATE, -7 );
				return new Pair<LocalDate,LocalDate>( (EtcUtil.date2localdate(calsd.getTime())) , ldtsd );
			}
			else if( strValue.compareToIgnoreCase( "2 Week" ) == 0 )
			{
				calsd.add( Calendar.DATE, -14 );
				return new Pair<LocalDate,LocalDate>( (EtcUtil.date2localdate(calsd.getTime())) , ldtsd );
			}
			else if( strValue.compareToIgnoreCase( "1 Month" ) == 0 )
			{
				calsd.add( Calendar.MONTH, -1 );
				return new Pair<LocalDate,LocalDate>( (EtcUtil.date2localdate(calsd.getTime())) , ldtsd );
			}
			else if( strValue.compareToIgnoreCase( "3 Month" ) == 0 )
			{
				calsd.add( Calendar.MONTH, -3 );
				return new Pair<LocalDate,LocalDate>( (EtcUtil.date2localdate(calsd.getTime())) , ldtsd );
			}
			else if( strValue.compareToIgnoreCase( "6 Month" ) == 0 )
			{
				calsd.add( Calendar.MONTH, -6 );
				return new Pair<LocalDate,LocalDate>( (EtcUtil.date2localdate(calsd.getTime())) , ldtsd );
			}
			else if( strValue.compareToIgnoreCase( "1 Year" ) == 0 )
			{
				calsd.add( Calendar.YEAR, -1 );
				return new Pair<LocalDate,LocalDate>( (EtcUtil.date2localdate(calsd.getTime())) , ldtsd );
			}
			else if( strValue.compareToIgnoreCase( "2 Year" ) == 0 )
			{
				calsd.add( Calendar.YEAR, -2 );
				return new Pair<LocalDate,LocalDate>( (EtcUtil.date2localdate(calsd.getTime())) , ldtsd );
			}
			else if( strValue.compareToIgnoreCase( "3 Year" ) == 0 )
			{
				calsd.add( Calendar.YEAR, -3 );
				return new Pair<LocalDate,LocalDate>( (EtcUtil.date2localdate(calsd.getTime())) , ldtsd );
			}
			else
			{
				return new Pair<LocalDate,LocalDate>( from , to );	
			}
		}
		else
		{
			// from ~ to 데이터
			try 
			{
				// Each side parses on its own, so one unparsable side still yields the other date.
				from = LocalDate.parse( strValues[0] , DateTimeFormatter.ofPattern("yyyy-MM-dd") );
			}
			catch (Exception e) 
			{
				from = null;
			}
			try 
			{
				to = LocalDate.parse( strValues[1] , DateTimeFormatter.ofPattern("yyyy-MM-dd") );
			}
			catch (Exception e) 
			{
				to = null;
			}
			log.trace( "getStudyDate {} - {}" , from , to );	
			return new Pair<LocalDate,LocalDate>( from , to );
		}
	}

	/**
	* read version info using META-INF/MANIFEST.MF when running from a jar,
	* otherwise (or on failure) using the build properties file.
	*/
	protected void readVersionInfo()
	{
		log.trace( "readVersionInfo" );

		// check running IDE environment and packaging envirnment
		Class<Config> clazz = Config.class;
		// The class's own resource URL tells how the app runs. A jar: URL means packaged; anything
		// else, such as a file: URL from an IDE build, goes straight to the properties file.
		String className = clazz.getSimpleName() + ".class";
		String classPath = clazz.getResource(className).toString();
		if( !classPath.startsWith("jar") ) 
		{
			// read gradle properties file ..............................................................
			readVersionInfo_properties();

			return;
		}

		// read manifest information ..........................................................	
		String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1)	+ "/META-INF/MANIFEST.MF";
		// manifestPath keeps the URL up to and including "!" and appends /META-INF/MANIFEST.MF.
		// Example: jar:file:/app/a.jar!/elbelor/cmn/Config.class becomes
		// jar:file:/app/a.jar!/META-INF/MANIFEST.MF.
		try 
		{
			Manifest manifest;
			try( InputStream in = new URL(manifestPath).openStream() )
			{
				manifest = new Manifest( in );
			}
			Attributes attr = manifest.getMainAttributes();

			// Missing attributes do not throw here; String.format prints them as null inside the
			// version string.
			version = String.format( "%s.%s.%s.%s" 
				, attr.getValue("version_major1") 
				, attr.getValue("version_major2") 
				, attr.getValue("version_minor1") 
				, attr.getValue("version_minor2") 
				);
			version_patch = attr.getValue("version_patch");
			builddate = attr.getValue("build_date");
			version_description = attr.getValue("version_description");
			log.info( "read version from manifest" );
			log.info( "Version : {}" , version );
			log.info( "Patch : {}" , version_patch );
			log.info( "Build date : {}" , builddate );
		
			return;
		}
		catch (Exception e) 
		{
			// Any failure while opening or reading the manifest falls back to the properties file
			// below.
			log.trace( "readVersionInfo : read Manifest failed", e );
		}

		// read gradle properties file ..............................................................
		readVersionInfo_properties();
	
		return;
	}

	/**
	* read version info using build/java properties file.
	* file path is "version_info.properties", or "../mview_build/Release/version_info.properties".
	* @return true : read version info success, false : reading fail.
	*/
	protected boolean readVersionInfo_properties()
	{
		// Tries the working directory first, then a relative build output folder. FileInputStream
		// resolves either relative path against the working directory.
		String pathProperties = "version_info.properties";
		if( !EtcUtil.isFileExist(pathProperties) ) {
			pathProperties = "../mview_build/Release/version_info.properties";
		}
		if( !EtcUtil.isFileExist(pathProperties) ) 
		{
			// Fallback when neither file exists. getBuildDateString returns "unknown" unchanged in
			// this case.
			version = "0.0.0.0";
			builddate = "unknown";
			version_description = "";

			return false;
		}

		try 
		(
			InputStream input = new FileInputStream(pathProperties);
		) 
		{
			Properties prop = new Properties();
			prop.load(input);

			// Property names use dots where the manifest attributes use underscores. Absent
			// properties print as null inside the version string.
			version = String.format( "%s.%s.%s.%s" 
				, prop.getProperty("version.major1") 
				, prop.getProperty("version.major2") 
				, prop.getProperty("version.minor1") 
				, prop.getProperty("version.minor2") 
				);
			version_patch = prop.getProperty("version.patch");
			builddate = prop.getProperty("build.date");
			version_description = prop.getProperty("version.description");

			log.info( "java version : " + System.getProperty("java.version") );
			log.info( "read version from properties" );
			log.info( "Version : {}" , version );
			log.info( "Patch : {}" , version_patch );
			log.info( "Build date : {}" , builddate );
			log.info( "Description : {}" , version_description );

			return true;
		} 
		catch( IOException e )
		{
			// Only IOException is caught here, and it sets the same fallback values as a missing
			// file.
			log.trace( "readVersionInfo failed" , e );
			e.printStackTrace();

			version = "0.0.0.0";
			builddate = "unknown";
			version_description = "";

			return false;
		}
	}
}
