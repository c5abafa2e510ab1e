/*
 * Wraps a native navigation engine, loaded from a shared library, behind a Java object that holds
 * one opaque native handle in a long. Nearly every public method forwards to a private native twin
 * and passes that handle in, so the object is usable only after setDataSource or setPointer has
 * stored a nonzero handle. release, setPointer and setDataSource each pass the handle they replace
 * to the native release. The nested enums map native integer codes to constants and back.
 */
package jp.ellavik.pgmxplayerlib;

public class pgmxNavigator {
	static{
		// Runs once when the class is first initialized, so every native method below is bound
		// before any instance exists; if the library cannot be found, the JVM throws
		// UnsatisfiedLinkError here.
		System.loadLibrary("PGMXPlayerCore");
	}	
	/**
	 * Native handle shared by every call on this instance; 0 means nothing is open, and release
	 * and isValid rely on that convention.
	 */
	private long pNavigator;
	
	private final static String TAG = pgmxNavigator.class.toString();
	/**
	 * Navigation states as reported by GetCurrentStatus; the codes must match the native side
	 * exactly, with -1 standing for a navigator that is not created or already released.
	 */
	public enum EPGMXNavigationStatus {
		PGMXNavigationStatus_Null(-1),					// 未作成、または、解放済み
		PGMXNavigationStatus_Initialized(0),			// 初期化後
		PGMXNavigationStatus_PlayMovie(1),				// PGMX再生終了後
		PGMXNavigationStatus_ShowMenuPage(2);			// PGMXメニュー開始後
		private EPGMXNavigationStatus(int intValue){
			this.intValue = intValue;
		}
		private int intValue;
		public int getIntValue(){
			return this.intValue;
		}
		/**
		 * Overloads the built-in valueOf(String) with a linear scan over values(); an unknown code
		 * returns null rather than throwing, e.g. 2 gives PGMXNavigationStatus_ShowMenuPage while
		 * 7 gives null.
		 */
		public static EPGMXNavigationStatus valueOf(int value){
			EPGMXNavigationStatus[] types = values();
			for(EPGMXNavigationStatus type : types){
				if(type.getIntValue() == value){
					return type;
				}
			}
			return null;
		}
	}		
	/**
	 * Command kinds with codes 0 to 3; no method shown here converts them, but valueOf(int)
	 * follows the same null-on-unknown rule as the other enums.
	 */
	public enum EPGMXNavigationCommandType {
		PGMXNavigationCommandType_Exit(0),						// シナリオを終了する (コンテンツを終了する)
		PGMXNavigationCommandType_PlayMovie(1),					// 指定された動画ファイルを再生する
		PGMXNavigationCommandType_JumpMenuPage(2),				// 別のメニューページにジャンプする
		PGMXNavigationCommandType_SelectMenuObject(3);			// 選択可能なメニューオブジェクトの選択状態を反映する		
		private EPGMXNavigationCommandType(int intValue){
			this.intValue = intValue;
		}
		private int intValue;
		public int getIntValue(){
			return this.intValue;
		}
		public static EPGMXNavigationCommandType valueOf(int value){
			EPGMXNavigationCommandType[] types = values();
			for(EPGMXNavigationCommandType type : types){
				if(type.getIntValue() == value){
					return type;
				}
			}
			return null;
		}
	}		
	/**
	 * Keys sent through SendOperationInputKey, which passes only getIntValue, so the codes 0 to 11
	 * are what the native side sees.
	 */
	public enum EPGMXControllerKey {
		PGMXControllerKey_Unspecified(0),					// PGMX動画再生中に利用可能なキーを指定する (メニュー画面の操作には使用できない)
		PGMXControllerKey_Enter(1),							// 決定キーを生成
		PGMXControllerKey_JumpTopMenu(2),					// トップメニューへジャンプキー
		PGMXControllerKey_JumpTitleMenu(3),					// タイトルメニューへジャンプキー
		PGMXControllerKey_Up(4),							// カーソル上移動
		PGMXControllerKey_Down(5),							// カーソル下移動
		PGMXControllerKey_Left(6),							// カーソル左移動
		PGMXControllerKey_Right(7),							// カーソル右移動
		PGMXControllerKey_PlayOrPause(8),					// 再生中の場合、動画を一時停止する
		PGMXControllerKey_Stop(9),							// 再生中の場合、動画を停止する
		PGMXControllerKey_JumpNextChapter(10),				// 次チャプターへジャンプキー
		PGMXControllerKey_JumpPrevChapter(11);				// 前チャプターへジャンプキー
		private EPGMXControllerKey(int intValue){
			this.intValue = intValue;
		}
		private int intValue;
		public int getIntValue(){
			return this.intValue;
		}
		public static EPGMXControllerKey valueOf(int value){
			EPGMXControllerKey[] types = values();
			for(EPGMXControllerKey type : types){
				if(type.getIntValue() == value){
					return type;
				}
			}
			return null;
		}
	}		
	/**
	 * Menu page jumps whose codes are passed to SendOperationActionSummary and hasActionSummary.
	 */
	public enum EPGMXNavigationMenuObjectActionSummary {
		PGMXNavigationMenuObjectActionSummary_Unspecified(0),						// 未指定 (何もしない)
		PGMXNavigationMenuObjectActionSummary_JumpMenuPage_Parent(1),				// 親メニューページにジャンプ
		PGMXNavigationMenuObjectActionSummary_JumpMenuPage_First(2),				// 最初のメニューページにジャンプ
		PGMXNavigationMenuObjectActionSummary_JumpMenuPage_Prev(3),					// 前のメニューページにジャンプ
		PGMXNavigationMenuObjectActionSummary_JumpMenuPage_Next(4),					// 次のメニューページにジャンプ
		PGMXNavigationMenuObjectActionSummary_JumpMenuPage_Last(5);					// 最後メニューページにジャンプ
		private EPGMXNavigationMenuObjectActionSummary(int intValue){
			this.intValue = intValue;
		}
		private int intValue;
		public int getIntValue(){
			return this.intValue;
		}
		public static EPGMXNavigationMenuObjectActionSummary valueOf(int value){
			EPGMXNavigationMenuObjectActionSummary[] types = values();
			for(EPGMXNavigationMenuObjectActionSummary type : types){
				if(type.getIntValue() == value){
					return type;
				}
			}
			return null;
		}
	}	

	/**
	 * Selects which menu image GetCurrentMenuImageData returns; only the integer code crosses to
	 * native code.
	 */
	public enum EPGMXNavigationImageType {
		PGMXNavigationImageType_Unspecified(0),				// 未指定
		PGMXNavigationImageType_Normal(1),					// 通常の画像
		PGMXNavigationImageType_Selected(2),				// フォーカスが当たった場合の画像
		PGMXNavigationImageType_Activated(3),				// アクティベートされた場合の画像
		PGMXNavigationImageType_Alt(4),						// 代替画像 (ボタンの場合、テキスト表示のみのボタン)
		PGMXNavigationImageType_Background(5);				// 背景
		private EPGMXNavigationImageType(int intValue){
			this.intValue = intValue;
		}
		private int intValue;
		public int getIntValue(){
			return this.intValue;
		}
		public static EPGMXNavigationImageType valueOf(int value){
			EPGMXNavigationImageType[] types = values();
			for(EPGMXNavigationImageType type : types){
				if(type.getIntValue() == value){
					return type;
				}
			}
			return null;
		}
	}		
	/**
	 * init opens the given path and returns a new handle; every instance native takes the handle
	 * as an argument instead of reading the field.
	 */
	private native long init(String sPathName, boolean isUseUserUniqueInfo);
	private native int GetCurrentStatus(long pNavigator);
	private native String GetTagTitle(long pNavigator);
	private native String GetTagSubTitle(long pNavigator);
	private native String GetTagDescription(long pNavigator);
	private native String GetTagComment(long pNavigator);
	private native String GetTagArtist(long pNavigator);
	private native String GetTagCopyright(long pNavigator);
	private native byte[] GetCoverArtImageData(long pNavigator);
	private native boolean hasDuration(long pNavigator);
	private native String GetCurrentMovieSegmentID(long pNavigator);
	private native long GetCurrentChapterTime(long pNavigator);
	private native long GetCurrentChapterID(long pNavigator);
	private native int GetChapterCount(long pNavigator);
	private native ChapterInfo GetChapterInfo(long pNavigator, int chapterIndex);
	private native boolean IsDisableUserOperations(long pNavigator);
	private native boolean hasTrackMenu(long pNavigator);
	private native boolean hasTopMenu(long pNavigator);
	private native boolean isMenuExistsMedia(long pNavigator);
	private native boolean isMenuActionSummaryExists(long pNavigator);
	private native MenuPageInfo GetCurrentMenuPageInfo(long pNavigator);
	private native MenuObject[] GetCurrentMenuObjects(long pNavigator);
	private native String GetSelectedMenuObjectID(long pNavigator);
	private native int GetMenuWidth(long pNavigator);
	private native int GetMenuHeight(long pNavigator);
	private native float GetMenuAspectRatio(long pNavigator);
	private native byte[] GetCurrentMenuImageData(long pNavigator, int imageType);
	private native void SetCurrentPlayingMovieTime(long pNavigator, int sec);
	private native void SendOperationCompletePlayMovie(long pNavigator);
	private native String SendOperationInputKey(long pNavigator, int key);
	private native String SendOperationInputMouse(long pNavigator, int x, int y, boolean tap, int margin);
	private native void SendOperationActionSummary(long pNavigator, int actionSummary);
	private native boolean hasActionSummary(long pNavigator, int actionSummary);
	private native byte[] CreateResumeStateInfo(long pNavigator);
	private native boolean Resume(long pNavigator, byte[] stateinfo);
	private native void release(long pNavigator);
	/**
	 * Static, so a handle can be cloned without a Java wrapper; GetCloneInstance wraps the result.
	 */
	private static native long GetClonePointer(long pNavigator);

	//////////////////////////////////////////////////////////////////////////////
	public pgmxNavigator(){
		// Navigatorアクセス用
		pNavigator = 0;
	}
	/**
	 * Returns null when naviPointer is 0 or the native clone returns 0; otherwise the new object
	 * starts at 0, so setPointer sees a different value, passes 0 to the native release, then
	 * stores the clone handle.
	 */
	public static pgmxNavigator GetCloneInstance(long naviPointer){
		long clonePointer = 0;
		if(naviPointer != 0)
            clonePointer = GetClonePointer(naviPointer);
		pgmxNavigator clone = null;
		if(clonePointer != 0){
			clone = new pgmxNavigator();
			clone.setPointer(clonePointer);
		}
		return clone;
	}
	public EPGMXNavigationStatus getCurrentStatus() {
		// May return null when the native code is not one of the four listed statuses, so callers
		// should check before switching on it.
		return EPGMXNavigationStatus.valueOf(GetCurrentStatus(pNavigator));
	}
	public String GetTagTitle(){
		return GetTagTitle(pNavigator);
	}
	public String GetTagSubTitle(){
		return GetTagSubTitle(pNavigator);
	}
	public String GetTagDescription(){
		return GetTagDescription(pNavigator);
	}
	public String GetTagComment(){
		return GetTagComment(pNavigator);
	}
	public String GetTagArtist(){
		return GetTagArtist(pNavigator);
	}
	public String GetTagCopyright(){
		return GetTagCopyright(pNavigator);
	}
	/**
	 * Returns whatever bytes the native side supplies; the image format is not interpreted here.
	 */
	public byte[] GetCoverArtImageData(){
		return GetCoverArtImageData(pNavigator);
	}
	public boolean hasDuration(){
		return hasDuration(pNavigator);
	}
	public String GetCurrentMovieSegmentID(){
		return GetCurrentMovieSegmentID(pNavigator);
	}
	public long GetCurrentChapterTime(){
		return GetCurrentChapterTime(pNavigator);
	}
	public long GetCurrentChapterID(){
		return GetCurrentChapterID(pNavigator);
	}
	public int GetChapterCount(){
		return GetChapterCount(pNavigator);
	}
	/**
	 * idx is forwarded unchanged; no range check against GetChapterCount happens on the Java side.
	 */
	public ChapterInfo GetChapterInfo(int idx){
		return GetChapterInfo(pNavigator,idx);
	}
	public boolean IsDisableUserOperations(){
		return IsDisableUserOperations(pNavigator);
	}
	public boolean hasTrackMenu(){
		return hasTrackMenu(pNavigator);
	}
	public boolean hasTopMenu(){
		return hasTopMenu(pNavigator);
	}
	public boolean isMenuExistsMedia(){
		return isMenuExistsMedia(pNavigator);
	}
	public boolean isMenuActionSummaryExists(){
		return isMenuActionSummaryExists(pNavigator);
	}
	public MenuPageInfo GetCurrentMenuPageInfo(){
		return GetCurrentMenuPageInfo(pNavigator);
	}
	/**
	 * A null aType throws NullPointerException at getIntValue before the native call is made.
	 */
	public byte[] GetCurrentMenuImageData(EPGMXNavigationImageType aType){
		return GetCurrentMenuImageData(pNavigator, aType.getIntValue());
	}
	/**
	 * The value is passed as whole seconds, as the parameter name states.
	 */
	public void SetCurrentPlayingMovieTime(int sec){
		SetCurrentPlayingMovieTime(pNavigator, sec);
	}
	public void SendOperationCompletePlayMovie(){
		SendOperationCompletePlayMovie(pNavigator);
	}
	/**
	 * Returns the native string result directly; a null key fails at getIntValue before reaching
	 * native code.
	 */
	public String SendOperationInputKey(EPGMXControllerKey key){
		return SendOperationInputKey(pNavigator, key.getIntValue());
	}
	public String SendOperationInputMouse(int x, int y, boolean tap, int margin){
		// tap is true for a tap; margin is passed unchanged to the native core.
		return SendOperationInputMouse(pNavigator, x,y, tap, margin);
	}
	/**
	 * Like the key and image methods, only the enum's integer code is sent.
	 */
	public void SendOperationActionSummary(EPGMXNavigationMenuObjectActionSummary actionSummary){
		SendOperationActionSummary(pNavigator, actionSummary.getIntValue());
	}
	public boolean hasActionSummary(EPGMXNavigationMenuObjectActionSummary actionSummary){
		return hasActionSummary(pNavigator, actionSummary.getIntValue());
	}
	/**
	 * Produces an opaque byte array meant to be handed back to Resume on a navigator.
	 */
	public byte[] CreateResumeStateInfo(){
		return CreateResumeStateInfo(pNavigator);
	}
	/**
	 * The boolean is the native result of applying stateInfo to the current handle.
	 */
	public boolean Resume(byte[] stateInfo){
		return Resume(pNavigator, stateInfo);
	}
	//////////////////////////////////////////////////////////////////////////////
	// 登録
	public native static void registHandler();


	//////////////////////////////////////////////////////////////////////////////
	// 解放
	public void release(){
		// Zeroing after the native release makes isValid false and means any later release passes
		// 0 instead of the freed handle.
		release(pNavigator);
		pNavigator = 0;
	}

	//////////////////////////////////////////////////////////////////////////////
	// ポインタチェック
	public boolean isValid(){
		// Checks only that a handle is stored; it does not ask the native side whether that handle
		// still works.
		if(pNavigator != 0){
			return true;
		}
		return false;
	}

	//////////////////////////////////////////////////////////////////////////////
	// ポインタアクセサ
	public long getPointer(){
		return pNavigator;
	}
	/**
	 * Takes over pNav as this object's handle; if it differs from the current one, the old handle
	 * is released first.
	 */
	public void setPointer(long pNav){
		// 解放チェック
		if(pNav != pNavigator){
			// Skipped when the values are equal, so setting the same handle again does not free
			// the handle being kept.
			release(pNavigator);
		}
		pNavigator = pNav;
	}

	//////////////////////////////////////////////////////////////////////////////
	// 外部ファイル設定

	public void setDataSource(String Path) 
	{
		// Defaults isUseUserUniqueInfo to true.
		setDataSource(Path, true);
	}

	/**
	 * Releases the current handle, which is 0 on first use, then stores whatever init returns; if
	 * init yields 0, isValid reports false afterwards.
	 */
	public void setDataSource(String Path, boolean isUseUserUniqueInfo) 
	{
		// 前の設定を解放
		release(pNavigator);

		// ファイルを開く
		pNavigator = init(Path,isUseUserUniqueInfo);
	}	

	//////////////////////////////////////////////////////////////////////////////
	// 現在のメニューオブジェクト一覧取得
	public MenuObject []GetCurrentMenuObjectList()
	{
		// Returns the native array of objects on the current menu page.
		return GetCurrentMenuObjects(pNavigator);
	}
	// 現在、選択されているメニューオブジェクトのIDを取得する
	public String GetSelectedMenuObjectID()
	{
		// The returned ID identifies the currently selected entry among the objects from
		// GetCurrentMenuObjectList.
		return GetSelectedMenuObjectID(pNavigator);
	}
	public int GetMenuWidth()
	{
		// GetMenuWidth and GetMenuHeight report the menu dimensions from native code, with no
		// scaling on the Java side.
		return GetMenuWidth(pNavigator);
	}
	public int GetMenuHeight()
	{
		return GetMenuHeight(pNavigator);
	}
	public float GetMenuAspectRatio()
	{
		// Returned as a float straight from native code, separate from the width and height
		// values.
		return GetMenuAspectRatio(pNavigator);
	}
}
