package com.ralnora.lockmeout.services;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetectionAccessibilityService extends AccessibilityService {
	private String locale;
	Runnable pendingRunnable;
	boolean cameraTileAvailable;
	private boolean isOnePlus, isOppo;
	private boolean android14Unlocked;

	private boolean huaweiMenuWorkaroundEnabled;
	
	/**
	 * Only detects the dialog and logs it; nothing is tapped here. Always false when the
	 * workaround flag is off or the locale is not English.
	 */
	private boolean handleHuaweiUltraPowerSaving(AccessibilityNodeInfo rootNodeInfo) {
		if(!huaweiMenuWorkaroundEnabled)
			return false;
		
		final int maxDepth = 40;
		
		List<String> keywords = new ArrayList<>();

		if(locale.contains("en")) {
			keywords.add("Ultra power saving");
			keywords.add("enable");
			
			if(hasMatchingNodeInfo(rootNodeInfo, keywords, false, false, false, false, false, false,
				true, false, false, maxDepth)) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "On Huawei's ultra power saving enable dialog!");
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Always false unless cameraTileAvailable is set. Only the English text is checked.
	 */
	private boolean tapPermissionReminder(List<AccessibilityNodeInfo> rootNodeInfos) {
		if(!cameraTileAvailable)
			return false;
		
		List<String> keywords = new ArrayList<>();

		if(locale.contains("en")) {
			keywords.add("Review app with");
			
			if(matchNodeTexts(rootNodeInfos, keywords, null, true, false, false, false, false, false)) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on permission controller reminder warning notification!");
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns null, not an empty list, when the locale matches no branch, so callers must check
	 * for null. Some locales give two separate fragments instead of one phrase.
	 */
	private List<String> getAppInfoLabels() {
		List<String> labels = null;
		
		// Each locale test is a substring match and the first matching branch wins. A locale
		// string containing more than one of these codes always takes the earlier branch, so
		// reorder the branches with care.
		if(locale.contains("en")) {
			labels = new ArrayList<>(Collections.singletonList("App info"));
		}
		else if(locale.contains("ar")) {
			labels = new ArrayList<>();
			labels.add("التطبيق");
			labels.add("معلوم");
		}
		else if(locale.contains("es")) {
			labels = new ArrayList<>();
			labels.add("info");
			labels.add("ap");
		}
		else if(locale.contains("fr")) {
			labels = new ArrayList<>();
			labels.add("Info");
			labels.add("app");
		}
		else if(locale.contains("de")) {
			labels = new ArrayList<>();
			labels.add("App");
			labels.add("Info");
		}
		else if(locale.contains("it")) {
			labels = new ArrayList<>();
			labels.add("Info");
			labels.add("app");
		}
		else if(locale.contains("pt_PT")) {
			labels = new ArrayList<>();
			labels.add("Info");
			labels.add("app");
		}
		else if(locale.contains("pt_BR")) {
			labels = new ArrayList<>();
			labels.add("Info");
			labels.add("app");
		}
		else if(locale.contains("nl")) {
			labels = new ArrayList<>();
			labels.add("App");
			labels.add("Info");
		}
		else if(locale.contains("cs")) {
			labels = new ArrayList<>(Collections.singletonList("O aplikaci"));
		}
		else if(locale.contains("ja")) {
			labels = new ArrayList<>(Collections.singletonList("アプリ情報"));
		}
		else if(locale.contains("zh_CN")) {
			labels = new ArrayList<>(Collections.singletonList("应用信息"));
		}
		else if(locale.contains("zh_TW")) {
			labels = new ArrayList<>(Collections.singletonList("應用程式資訊"));
		}
		else if(locale.contains("ru")) {
			labels = new ArrayList<>(Collections.singletonList("О приложении"));
		}
		else if(locale.contains("tr")) {
			labels = new ArrayList<>(Collections.singletonList("Uygulama bilgileri"));
		}
		else if(locale.contains("bg")) {
			labels = new ArrayList<>(Collections.singletonList("Информация за прилож"));
		}
		else if(locale.contains("sv")) {
			labels = new ArrayList<>();
			labels.add("info");
			labels.add("app");
		}
		else if(locale.contains("ro")) {
			labels = new ArrayList<>(Collections.singletonList("Informații despre aplicații"));
		}
		else if(locale.contains("hu")) {
			labels = new ArrayList<>(Collections.singletonList("Alkalmazásinfó"));
		}
		else if(locale.contains("pl")) {
			labels = new ArrayList<>(Collections.singletonList("aplikacji"));
		}
		
		return labels;
	}
	
	/**
	 * Every node matching "Lock Me Out" is treated as a card. The dismiss control is searched for
	 * under that node's parent, not under the node itself.
	 */
	private void dismissLmoCard(AccessibilityNodeInfo rootNodeInfo) {
		Utils.logDebug("LockMeOut.DetectionAccessibilityService", "scanForLMOCardOnSecurityAndPrivacyAndDismissIfNecessary()");
		
		List<String> keywords = Collections.singletonList("Lock Me Out");
		List<AccessibilityNodeInfo> matchingNodeInfos=findNodesMatching(rootNodeInfo, keywords, false, false, false, false, false, false, false, false, true, true, false, false, false, false, 40);
		
		if(matchingNodeInfos.isEmpty())
			Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Did not find LMO card");
		else {
			Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Found "+matchingNodeInfos.size()+" LMO cards");

			List<AccessibilityNodeInfo> dismissButtons=new ArrayList<>();
			
			for(AccessibilityNodeInfo matchingNodeInfo : matchingNodeInfos) {
				AccessibilityNodeInfo parent=matchingNodeInfo.getParent();
				
				// A match with no parent has no card to search and is skipped.
				if(parent!=null)
					dismissButtons.addAll(findNodesByText(parent, Collections.singletonList("issue_card_dismiss"), true, true, false, false, false, false, 40));
			}
			
			if(dismissButtons.isEmpty())
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Could not find dismiss button!");
			else {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Found "+dismissButtons.size()+" dismiss buttons for LMO cards");
				
				// Every button found is clicked, and the click result is only logged, not checked.
				for(AccessibilityNodeInfo dismissButton : dismissButtons)
					Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Clicked dismiss button on LMO card: "+dismissButton.performAction(AccessibilityNodeInfo.ACTION_CLICK));
			}
		}
	}
	
	/**
	 * Returns false without scanning any window when the locale has no entry. Dutch gets two
	 * alternative labels.
	 */
	private boolean tapPowerOff(List<AccessibilityNodeInfo> rootNodeInfos) {
		List<String> keywords = new ArrayList<>();
		
		if(locale.contains("en")) {
			keywords.add("Power off");
		}
		else if(locale.contains("ar")) {
			keywords.add("إطفاء");
		}
		else if(locale.contains("es")) {
			keywords.add("Apagar");
		}
		else if(locale.contains("fr")) {
			keywords.add("Éteindre");
		}
		else if(locale.contains("de")) {
			keywords.add("Ausschalten");
		}
		else if(locale.contains("it")) {
			keywords.add("Spegni");
		}
		else if(locale.contains("pt_PT"))
			keywords.add("Desligar");
		else if(locale.contains("pt_BR"))
			keywords.add("Desligar");
		else if(locale.contains("nl")) {
			keywords.add("Uitzetten");
			keywords.add("Uitschakelen");
		}
		else if(locale.contains("cs"))
			keywords.add("Vypnout");
		else if(locale.contains("ja"))
			keywords.add("電源を切る");
		else if(locale.contains("zh_CN"))
			keywords.add("关机");
		else if(locale.contains("zh_TW"))
			keywords.add("關機");
		else if(locale.contains("ru"))
			keywords.add("Выключить");
		else if(locale.contains("tr"))
			keywords.add("Kapat");
		else if(locale.contains("bg"))
			keywords.add("Изключване");
		else if(locale.contains("sv"))
			keywords.add("Stäng av");
		else if(locale.contains("ro"))
			keywords.add("Oprește");
		else if(locale.contains("hu"))
			keywords.add("Kikapcsolás");
		else if(locale.contains("pl"))
			keywords.add("Wyłącz");
		else
			return false;
		
		// Called with different flags than tapRestart and the other tap methods; keep the flag
		// order exactly as the helper expects.
		if(matchNodeTexts(rootNodeInfos, keywords, null, false, false, false, false, false, false)) {
			Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Power off!");
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns -1 when the event is null, when no current window has the event's window id, or when
	 * that window's task id cannot be parsed.
	 */
	private int getTaskIdFromEvent(AccessibilityEvent event) {
		if(event==null)
			return -1;
		
		int windowId=event.getWindowId();
		
		for(AccessibilityWindowInfo window : getWindows()) {
			if(window.getId()==windowId)
				return parseTaskId(window);
		}
		
		return -1;
	}
	
	/**
	 * Returns false without scanning for unsupported locales. Some locales give one phrase and
	 * others give two separate words.
	 */
	private boolean detectLanguagesPage(AccessibilityNodeInfo rootNodeInfo) {
		final int maxDepth=40;
		
		List<String> keywords=new ArrayList<>();
		
		if(locale.contains("en")) {
			keywords.add("add");
			keywords.add("language");
		}
		else if(locale.contains("ar"))
			keywords.add("إضافة لغة");
		else if(locale.contains("es")) {
			keywords.add("Agregar");
			keywords.add("idioma");
		}
		else if(locale.contains("fr")) {
			keywords.add("Ajouter");
			keywords.add("langue");
		}
		else if(locale.contains("de"))
			keywords.add("Sprache hinzufügen");
		else if(locale.contains("it")) {
			keywords.add("Aggiungi");
			keywords.add("lingua");
		}
		else if(locale.contains("pt_PT")) {
			keywords.add("Adicionar");
			keywords.add("idioma");
		}
		else if(locale.contains("pt_BR")) {
			keywords.add("Adicionar");
			keywords.add("idioma");
		}
		else if(locale.contains("nl"))
			keywords.add("Taal toevoegen");
		else if(locale.contains("cs"))
			keywords.add("Přidat jazyk");
		else if(locale.contains("ja"))
			keywords.add("言語を追加");
		else if(locale.contains("zh_CN"))
			keywords.add("添加语言");
		else if(locale.contains("zh_TW"))
			keywords.add("新增語言");
		else if(locale.contains("ru"))
			keywords.add("Добавить язык");
		else if(locale.contains("tr"))
			keywords.add("Dil ekle");
		else if(locale.contains("bg")) {
			keywords.add("Добавяне");
			keywords.add("език");
		}
		else if(locale.contains("sv")) {
			keywords.add("Lägg");
			keywords.add("språk");
		}
		else if(locale.contains("ro")) {
			keywords.add("Adaugă");
			keywords.add("limbă");
		}
		else if(locale.contains("hu"))
			keywords.add("Nyelv hozzáadása");
		else if(locale.contains("pl"))
			keywords.add("Dodaj język");
		else
			return false;
		
		if(hasMatchingNodeInfo(rootNodeInfo, keywords, false, false, false, false, true, false, true, true, false, maxDepth)) {
			Utils.logDebug("LockMeOut.DetectionAccessibilityService", "On languages page!");
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only English is handled; every other locale returns false.
	 */
	private boolean tapPrivateDns(List<AccessibilityNodeInfo> rootNodeInfos) {
		List<String> keywords=new ArrayList<>();
		
		if(locale.contains("en")) {
			keywords.add("Private DNS");
			
			if(matchNodeTexts(rootNodeInfos, keywords, null, true, true, false, false, false, false)) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on \"Private DNS\"!");
				
				return true;
			}
		}
		
		return false;
	}
	
	// The task id is not exposed publicly, so it is read from the window's string form
	private int parseTaskId(AccessibilityWindowInfo window) {
		if(window==null)
			return -1;
		
		// The pattern accepts an optional minus sign and needs a word boundary before "taskId", so
		// "taskId=42" gives 42 and "taskId=-1" gives -1, while a longer key ending in "taskId"
		// does not match. A digit run too large for an int throws NumberFormatException and also
		// yields -1.
		Matcher matcher=Pattern.compile("\\btaskId=(-?\\d+)").matcher(window.toString());
		
		if(matcher.find()) {
			try {
				String taskIdString=matcher.group(1);
				
				if(taskIdString==null)
					return -1;
				
				return Integer.parseInt(taskIdString);
			}
			catch(NumberFormatException e) {
				return -1;
			}
		}
		
		return -1;
	}
	
	/**
	 * Runs only on OnePlus or Oppo devices, and only for English.
	 */
	private boolean detectOnePlusUninstallDialog(AccessibilityNodeInfo rootNodeInfo) {
		if (!isOnePlus && !isOppo)
			return false;
		
		final int maxDepth=40;
		
		List<String> keywords = new ArrayList<>();

		if(locale.contains("en")) {
			keywords.add("uninstall");
			keywords.add("Lock Me Out");
			
			if(hasMatchingNodeInfo(rootNodeInfo, keywords, false, false, false, false, false, false,
				true, true, false, maxDepth)) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "On OnePlus' uninstall dialog!");
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Only English is handled; every other locale returns false.
	 */
	private boolean tapRemoveAccount(List<AccessibilityNodeInfo> rootNodeInfos) {
		List<String> keywords=new ArrayList<>();
		
		if(locale.contains("en")) {
			keywords.add("Remove account");
			
			if(matchNodeTexts(rootNodeInfos, keywords, null, true, true, false, false, false, false)) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Remove account!");
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Counts descendants only: the node passed in is not counted, so a root with two leaf children
	 * returns 2. Null children are skipped and not counted. Each child is recycled here, but the
	 * caller keeps ownership of the node it passed in.
	 */
	private int countNodes(AccessibilityNodeInfo nodeInfo) {
		if(nodeInfo==null)
			return 0;
		
		int count=0;
		
		for(int i=0, childCount=nodeInfo.getChildCount(); i<childCount; i++) {
			AccessibilityNodeInfo childNodeInfo=nodeInfo.getChild(i);
			
			if(childNodeInfo!=null) {
				count++;
				count+=countNodes(childNodeInfo);
				// Recycle only after the recursive call has finished walking this child's subtree.
				childNodeInfo.recycle();
			}
		}
		
		return count;
	}

	/**
	 * Always false once android14Unlocked is set. Only English is checked.
	 */
	private boolean detectPixelSecurityPage(AccessibilityNodeInfo rootNodeInfo) {
		if(android14Unlocked)
			return false;
			
		final int maxDepth=40;
		
		List<String> keywords = new ArrayList<>();

		if(locale.contains("en")) {
			keywords.add("Go to settings");
			keywords.add("Set up");

			if(hasMatchingNodeInfo(rootNodeInfo, keywords, false, false, false, true, false, false,
				false, false, false, maxDepth)) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "On My Pixel page that can take us to S&P!");

				return true;
			}
		}

		return false;
	}
	
	/**
	 * Unsupported locales return false before any window is scanned.
	 */
	private boolean tapRestart(List<AccessibilityNodeInfo> rootNodeInfos) {
		List<String> keywords=new ArrayList<>();
		
		if(locale.contains("en"))
			keywords.add("Restart");
		else if(locale.contains("ar"))
			keywords.add("إعادة التشغيل");
		else if(locale.contains("es"))
			keywords.add("Reiniciar");
		else if(locale.contains("fr"))
			keywords.add("Redémarrer");
		else if(locale.contains("de"))
			keywords.add("Neustart");
		else if(locale.contains("it"))
			keywords.add("Riavvia");
		else if(locale.contains("pt_PT"))
			keywords.add("Reiniciar");
		else if(locale.contains("pt_BR"))
			keywords.add("Reiniciar");
		else if(locale.contains("nl"))
			keywords.add("Opnieuw opstarten");
		else if(locale.contains("cs"))
			keywords.add("Restartovat");
		else if(locale.contains("ja"))
			keywords.add("再起動");
		else if(locale.contains("zh_CN"))
			keywords.add("重启");
		else if(locale.contains("zh_TW"))
			keywords.add("重新啟動");
		else if(locale.contains("ru"))
			keywords.add("Перезапустить");
		else if(locale.contains("tr"))
			keywords.add("Yeniden başlat");
		else if(locale.contains("bg"))
			keywords.add("Рестартиране");
		else if(locale.contains("sv"))
			keywords.add("Starta om");
		else if(locale.contains("ro"))
			keywords.add("Repornește");
		else if(locale.contains("hu"))
			keywords.add("Újraindítás");
		else if(locale.contains("pl"))
			keywords.add("Uruchom ponownie");
		else
			return false;
		
		if(matchNodeTexts(rootNodeInfos, keywords, null, true, false, false, false, false, false)) {
			Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Restart!");
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Application windows and windows of type -1 are always kept. System windows are kept only
	 * with the first flag and accessibility overlays only with the second. The result is a new
	 * list and is empty when there are no windows.
	 */
	private List<AccessibilityWindowInfo> getRelevantWindows(boolean includeSpecificSystemWindows, boolean includeSpecificTouchExplorationWindows) {
		List<AccessibilityWindowInfo> result=new ArrayList<>();
		
		for(AccessibilityWindowInfo window : getWindows()) {
			int type=window.getType();
			
			// -1 is an undefined window type
			if(type==AccessibilityWindowInfo.TYPE_APPLICATION
			   || (includeSpecificSystemWindows && type==AccessibilityWindowInfo.TYPE_SYSTEM)
			   || type==-1
			   || (includeSpecificTouchExplorationWindows && type==AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY))
				result.add(window);
		}
		
		return result;
	}
	
	/**
	 * Keywords are word fragments, not whole phrases, so inflected forms still match. Japanese
	 * gives two fragments where most locales give three. Unsupported locales return false without
	 * scanning.
	 */
	private boolean detectResetAppPreferencesDialog(AccessibilityNodeInfo rootNodeInfo) {
		final int maxDepth=40;
		
		List<String> keywords=new ArrayList<>();
		
		if(locale.contains("en")) {
			keywords.add("reset");
			keywords.add("preferences");
			keywords.add("disabled");
		}
		else if(locale.contains("ar")) {
			keywords.add("إعادة ضب");
			keywords.add("عدادات المفضّلة");
			keywords.add("غير المفعّلة");
		}
		else if(locale.contains("es")) {
			keywords.add("recuperarán");
			keywords.add("preferencias");
			keywords.add("inhabilitadas");
		}
		else if(locale.contains("fr")) {
			keywords.add("réinitialis");
			keywords.add("préférences");
			keywords.add("désactivées");
		}
		else if(locale.contains("de")) {
			keywords.add("zurückgesetzt");
			keywords.add("Einstellungen");
			keywords.add("Deaktivierung");
		}
		else if(locale.contains("it")) {
			keywords.add("reimpostate");
			keywords.add("preferenze");
			keywords.add("disattivate");
		}
		else if(locale.contains("pt_PT")) {
			keywords.add("repor");
			keywords.add("preferências");
			keywords.add("desativadas");
		}
		else if(locale.contains("pt_BR")) {
			keywords.add("redefinir");
			keywords.add("preferências");
			keywords.add("desativados");
		}
		else if(locale.contains("nl")) {
			keywords.add("gereset");
			keywords.add("voorkeuren");
			keywords.add("Uitgezette");
		}
		else if(locale.contains("cs")) {
			keywords.add("resetujete");
			keywords.add("předvolby");
			keywords.add("deaktivované");
		}
		else if(locale.contains("ja")) {
			keywords.add("設定がすべてリセ");
			keywords.add("無効化さ");
		}
		else if(locale.contains("zh_CN")) {
			keywords.add("重置");
			keywords.add("偏好设");
			keywords.add("已停用的");
		}
		else if(locale.contains("zh_TW")) {
			keywords.add("重設");
			keywords.add("有偏好");
			keywords.add("已停用的");
		}
		else if(locale.contains("ru")) {
			keywords.add("сброшены");
			keywords.add("настройки");
			keywords.add("отключенные");
		}
		else if(locale.contains("tr")) {
			keywords.add("sıfırlayacaktır");
			keywords.add("tercihleri");
			keywords.add("Devre dışı bırakılan");
		}
		else if(locale.contains("bg")) {
			keywords.add("нулира");
			keywords.add("предпочитания");
			keywords.add("деактивираните");
		}
		else if(locale.contains("sv")) {
			keywords.add("återställer");
			keywords.add("inställningar");
			keywords.add("inaktiverade");
		}
		else if(locale.contains("ro")) {
			keywords.add("reset");
			keywords.add("preferințele");
			keywords.add("dezactivate");
		}
		else if(locale.contains("hu")) {
			keywords.add("visszaállítja");
			keywords.add("beállítást");
			keywords.add("Letiltott");
		}
		else if(locale.contains("pl")) {
			keywords.add("zresetuje");
			keywords.add("ustawienia");
			keywords.add("wyłączonych");
		}
		else
			return false;
		
		if(hasMatchingNodeInfo(rootNodeInfo, keywords, false, false, false, false, true, false, true, false, false, maxDepth)) {
			Utils.logDebug("LockMeOut.DetectionAccessibilityService", "On \"Reset app preferences\" dialog!");
			
			return true;
		}
		
		return false;
	}
}
