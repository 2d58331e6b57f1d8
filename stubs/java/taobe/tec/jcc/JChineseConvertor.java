/*
 * Stand-in for taobe.tec.jcc.JChineseConvertor (Java Chinese Convertor), used by
 * SearchContactsActivity to search a keyword in both Chinese scripts. Converts character by
 * character with a small built-in table of about 583 common traditional/simplified pairs (names,
 * companies, addresses, everyday words). Characters not in the table are left as they are.
 * Traditional characters whose simplified form is itself a common traditional character (such as
 * 後/后, 於/于, 臺/台) convert only from traditional to simplified.
 */
package taobe.tec.jcc;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class JChineseConvertor
{
	/** Pairs that convert both ways: TRADITIONAL.charAt(i) and SIMPLIFIED.charAt(i). */
	private static final String TRADITIONAL =
			"陳張劉楊黃趙吳孫馬鄭謝許鄧馮韓蕭葉呂蘇盧蔣賈閻譚鄒龔陸錢湯龍賀顧萬羅莊歐聶關鄔嚴"
			+ "華禮費衛鮑齊鄺簡繆溫蘭紀韋喬賴闞龐偉強軍濤東紅麗靜豔鳳飛鵬輝剛國慶興貴嬌潔蓮瑩穎"
			+ "寧錦儀誠義勝榮賢駿達凱維鋒銘瑋聰曉燁煒鴻憶愛夢嵐鶯鵑業務資訊電腦網絡際貿實發開團"
			+ "會計銷經濟號廠產銀險證場設備車輛機構術藝廣傳視總長監員師職專項處辦學醫療藥診環運"
			+ "輸倉儲貨門戶財稅審評諮詢問議協進創質價幣額帳賬單據買賣購訂簽約紙書報聯統標測試驗"
			+ "檢區級層樓棟飯館廳體戲樂園裝飾燈線纜鐵鋼鋁銅導積膠紡織綠氣熱壓動態輪軟數庫碼鏈鍵"
			+ "盤圖畫檔頁題灣縣鄉鎮陽滬遼漢陝嶺島橋鄰廈爾亞過邊這還遠連遲適選遺個們來時間聞閉說"
			+ "話語請讀認識讓記誰課調論諾譯護變見現親覺觀規頭顏願類顯風魚鳥雞鴨麥齒龜當無為與對"
			+ "應從歲歷兩樣點郵稱麼嗎歡聖誕節貝寶貓賓餅蝦蟲蠶鹽醬鍋壺盞養練習詩詞劇聲響錄鏡攝繪"
			+ "筆硯權勞隊陣陰隨隱難雜離雙靈韻頂順須預領頻飲飽餓驚魯鮮鯨鳴鴿鵝鶴鷹黨齡臉腳膚腫膽"
			+ "軌較載輕轉農負販貧責貫貸賊賞賠賺贈贊純納紛組細終結給絕絲綜緊編緣縮績繼續討訓訪誤"
			+ "談講謀錯鎖鑰針釘鈴鉛閃閒閱煙燒營燦爐慣憂懷戀戰擁擇擔擴擺攜擬擠晝暫條極槍樹殘殺決"
			+ "沒況淚淺淨溝滅滿漁潛澤濃濕濱獎獨獲猶獅瑪畢異盡眾矯礎確禍種穩窮競籃糧聽肅脈舉舊艦"
			+ "艱蒼蓋蔥薦薩藍蘋蘿虛補襪覽觸豐豬趕跡踐蹤躍辭釋鑑雖頓顆飄駕驅髒鬧寫將尋屬峽帥帶幫"
			+ "彈歸徑傷億優兒內冊勢卻參圍圓塊壞壯夠奪奮婦媽嬰";
	private static final String SIMPLIFIED =
			"陈张刘杨黄赵吴孙马郑谢许邓冯韩萧叶吕苏卢蒋贾阎谭邹龚陆钱汤龙贺顾万罗庄欧聂关邬严"
			+ "华礼费卫鲍齐邝简缪温兰纪韦乔赖阚庞伟强军涛东红丽静艳凤飞鹏辉刚国庆兴贵娇洁莲莹颖"
			+ "宁锦仪诚义胜荣贤骏达凯维锋铭玮聪晓烨炜鸿忆爱梦岚莺鹃业务资讯电脑网络际贸实发开团"
			+ "会计销经济号厂产银险证场设备车辆机构术艺广传视总长监员师职专项处办学医疗药诊环运"
			+ "输仓储货门户财税审评咨询问议协进创质价币额帐账单据买卖购订签约纸书报联统标测试验"
			+ "检区级层楼栋饭馆厅体戏乐园装饰灯线缆铁钢铝铜导积胶纺织绿气热压动态轮软数库码链键"
			+ "盘图画档页题湾县乡镇阳沪辽汉陕岭岛桥邻厦尔亚过边这还远连迟适选遗个们来时间闻闭说"
			+ "话语请读认识让记谁课调论诺译护变见现亲觉观规头颜愿类显风鱼鸟鸡鸭麦齿龟当无为与对"
			+ "应从岁历两样点邮称么吗欢圣诞节贝宝猫宾饼虾虫蚕盐酱锅壶盏养练习诗词剧声响录镜摄绘"
			+ "笔砚权劳队阵阴随隐难杂离双灵韵顶顺须预领频饮饱饿惊鲁鲜鲸鸣鸽鹅鹤鹰党龄脸脚肤肿胆"
			+ "轨较载轻转农负贩贫责贯贷贼赏赔赚赠赞纯纳纷组细终结给绝丝综紧编缘缩绩继续讨训访误"
			+ "谈讲谋错锁钥针钉铃铅闪闲阅烟烧营灿炉惯忧怀恋战拥择担扩摆携拟挤昼暂条极枪树残杀决"
			+ "没况泪浅净沟灭满渔潜泽浓湿滨奖独获犹狮玛毕异尽众矫础确祸种稳穷竞篮粮听肃脉举旧舰"
			+ "艰苍盖葱荐萨蓝苹萝虚补袜览触丰猪赶迹践踪跃辞释鉴虽顿颗飘驾驱脏闹写将寻属峡帅带帮"
			+ "弹归径伤亿优儿内册势却参围圆块坏壮够夺奋妇妈婴";
	/** Pairs that convert from traditional to simplified only. */
	private static final String TRADITIONAL_ONLY =
			"鍾鐘塗傑雲製係繫準誌臺颱裡後於乾幹麵曆髮鬆範餘隻複復託闆讚錶徵鬥穀醜劃築遊衝佈";
	private static final String SIMPLIFIED_ONLY =
			"钟钟涂杰云制系系准志台台里后于干干面历发松范余只复复托板赞表征斗谷丑划筑游冲布";

	private static JChineseConvertor sInstance;

	private final Map<Character, Character> mT2S = new HashMap<Character, Character>();
	private final Map<Character, Character> mS2T = new HashMap<Character, Character>();

	private JChineseConvertor()
	{
		for (int i = 0; i < TRADITIONAL.length(); i++)
		{
			mT2S.put(TRADITIONAL.charAt(i), SIMPLIFIED.charAt(i));
			mS2T.put(SIMPLIFIED.charAt(i), TRADITIONAL.charAt(i));
		}
		for (int i = 0; i < TRADITIONAL_ONLY.length(); i++)
		{
			mT2S.put(TRADITIONAL_ONLY.charAt(i), SIMPLIFIED_ONLY.charAt(i));
		}
	}

	/**
	 * The shared converter. Declared to throw IOException as the library does when its tables
	 * cannot be read; the built-in table here never fails.
	 */
	public static synchronized JChineseConvertor getInstance() throws IOException
	{
		if (sInstance == null)
		{
			sInstance = new JChineseConvertor();
		}
		return sInstance;
	}

	/** Traditional to simplified. */
	public String t2s(String text)
	{
		return convert(text, mT2S);
	}

	/** Simplified to traditional. */
	public String s2t(String text)
	{
		return convert(text, mS2T);
	}

	private static String convert(String text, Map<Character, Character> table)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			Character converted = table.get(text.charAt(i));
			sb.append(converted != null ? converted.charValue() : text.charAt(i));
		}
		return sb.toString();
	}
}
