/*
 * Runs a Bluetooth link screen in server mode (-1) or client mode (-2). The link thread reports
 * through onStatus, onError and onDeviceFound; the status and error callbacks write only
 * pendingState and text. applyPendingState then copies pendingState into state, and paint draws
 * the screen for that state and reads the current key. A client first searches for devices and
 * fills a list, and on a chosen key DeviceSearchTask works on that list through the static
 * accessors at the end. Once connected, sendMessage and onData exchange UTF-8 strings.
 */
package game;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Graphics;

import app.bluetooth.ConnectionManager;
import app.bluetooth.DataListener;
import app.bluetooth.DeviceListener;
import app.bluetooth.ErrorListener;
import app.bluetooth.Link;
import app.bluetooth.RfcommClient;
import app.host.DisplayHost;

public final class Dialog implements DeviceListener, DataListener, ErrorListener {
	
	//将消息显示到界面上的回调
	private MessageSink sink = null;

	// 状态：0 就绪，1 连接成功，2 出错或中断，3 等待客户端连接，4 设备列表
	private int state;
	/**
	 * A value of -1 means nothing is pending. Callbacks store their target state here so that the
	 * switch only happens when applyPendingState runs.
	 */
	private int pendingState;
	/**
	 * Holds the state that was active before the last applied change.
	 */
	private int previousState;
	// 连接对象
	private Link connection = null;
	// 用来标示本身是服务器还是客户端：-1 服务端，-2 客户端
	private int mode;

	// 要显示的内容
	private String statusText = "";
	
	//搜索到的设备列表
	private Vector devices;
	private int selectedIndex;
	/**
	 * Runs parallel to devices and is rebuilt on every found device. It stays null until the first
	 * device arrives.
	 */
	private String[] deviceAddresses = null;
	//设备搜索阶段：1 正在搜索，0 搜索结束，2 正在显示服务地址
	private int searchPhase = 0;
	/**
	 * Set through setLines by DeviceSearchTask; only its first entry is shown, as a hint.
	 */
	private String[] selectedUrls;

	private int option = 0;

	/**
	 * 重置联机标志，客户端同时重新初始化设备列表。
	 */
	private void reset() {
		// Clears the GameCanvas transfer flags so a new link does not inherit chunk progress from
		// an earlier one.
		GameCanvas.collecting = false;
		GameCanvas.chunkCount = 0;
		GameCanvas.chunksReady = false;
		GameCanvas.chunkIndex = 0;
		GameCanvas.clearToSend = false;

		state = 0;
		
		// Only the client keeps search data, so only the client starts again from an empty list.
		if(mode==-2){
			//客户端重新初始化设备列表
			devices = new Vector(5,5);
			searchPhase = 1;
			selectedIndex = 0;
			selectedUrls = null;
			searchPhase = 1;
			connection = null;
		}
		

	}

	/**
	 * 构造函数。
	 */
	public Dialog(int mode,MessageSink sink,int deviceIndex) {
		//页面显示回调
		this.sink = sink;
		// Both markers start at -1; reset below then puts state at 0.
		pendingState = -1;
		previousState = -1;
		//-1 为服务端，-2 为客户端
		this.mode = mode;
		//用户选择的设备索引
		this.option = deviceIndex; 
		reset();
	}
	
	public final void startLink(){
		// The reset empties the device list before a new search. state stays 0 until
		// applyPendingState picks up 3 or 4.
		reset();
		//如果是服务端则启动服务侦听
		if (mode == -1) {
			
			pendingState = 3;
			
			statusText = "正在等待客户端连接...";
			
			ConnectionManager.getInstance().startServer("f0e0d0c0b0a090807060504030201000",this,this);
			// The server Link exists only after startServer, so it is fetched here and then
			// started on its own thread.
			connection = ConnectionManager.getInstance().getServer();
			//启动服务
			
			connection.startThread();
		}
		//否则为客户端，则启动客户端，进行设备搜索
		else {
			pendingState = 4;
			searchPhase = 1;
			ConnectionManager.getInstance().startClient(null,this,this,this);
			connection = ConnectionManager.getInstance().getClient();
			connection.startThread();
		}
	}

	/**
	 * Cleans up the manager
	 */
	public final void stop() {
		// The null check lets stop be called twice without failing.
		if (connection != null) {
			connection.stop();
			connection = null;
		}

		state = 0;

		GameCanvas.linkRole = 0;
		GameCanvas.clearToSend = false;
		GameCanvas.msgReady = false;
	}

	/**
	 * Applies the pending state.
	 */
	public final void applyPendingState() {
		if (pendingState < 0) {
			return;
		}

		previousState = state;
		state = pendingState;
		pendingState = -1;

		// Entering idle state, reset instance.
		switch (state) {
		// Entering state 0, for example after the exit at the pendingState = 0 step in handleKey,
		// clears the link flags again.
		case 0:
			reset();
			break;
		}
	}

	/**
	 * Refreshes dialog
	 */
	public final void paint(Graphics g){
	
		switch (state) {

		case 0:
			//页面显示回调
			sink.showMessage(mode == -1 ? "服务器就绪" : "客户端就绪", mode == -1 ? 1 : 2,
					-1);
			// The key is checked on every paint, so this fires while that key code is held in
			// DisplayHost.
			if (GameCanvas.keyAsIs(DisplayHost.keyCode) == -6) {
				//如果选择了执行按钮
				startLink();
			}
			break;
		
		case 1:
			//连接成功
			sink.showMessage(statusText, -1, -1);
			break;

		case 2:
			//出错或连接中断
			sink.showMessage(statusText, -1, 4);
			if (GameCanvas.keyAsIs(DisplayHost.keyCode) == -7) {
				//如果选择了退出
				stop();
				
				GameCanvas.requestState(64);
			}
			break;
		case 3:
			//等待客户端连接
			sink.showMessage(statusText, 3, -1);
			
			if (GameCanvas.keyAsIs(DisplayHost.keyCode) == -6) {
				//如果选择了退出
				stop();

				GameCanvas.requestState(64);
			}
		
			break;

		case 4:
			//显示设备列表窗口
			String title;
			int left = -1;
			int right = -1;
			// The title is chosen from searchPhase first and then from the list size. A finished
			// search with zero devices gets the no-device title.
			if (searchPhase == 1) {
				title = "正在搜索设备";
			} else {
				if (devices.size() == 0) {
					title = "没有发现蓝牙设备";
				} else {
					//显示已经搜索到的设备
					title = "设备列表";
				}
			}
			
			// The left soft key is 3 while searching or showing URLs. After the search it is 5
			// only if devices exist, and the right key 4 is always offered.
			if(searchPhase==1 || searchPhase==2){
				left = 3;
			}
			
			if(searchPhase==0){
				if(devices.size()>0){
					//如果已经搜索到设备，显示选择服务按钮
					left = 5;
				}
				//显示重新搜索按钮
				right = 4;
			}
			
			sink.showMenu(title, deviceAddresses, selectedIndex, left, right);
			
			if (selectedUrls!=null && selectedUrls.length > 0)
			{
				sink.showHint(selectedUrls[0]);
			}

			handleKey();
			
			
			break;
		}

	}

	private void handleKey() {

			//需要考虑左右按钮——退出和重新搜索
			if(GameCanvas.keyAsIs(DisplayHost.keyCode) >= 1 && GameCanvas.keyAsIs(DisplayHost.keyCode) <= 20 && GameCanvas.keyAsIs(DisplayHost.keyCode) <= devices.size()){
				//按下了1-20  映射到0-19 然后再映射到0-n设备上面
				selectedIndex = GameCanvas.keyAsIs(DisplayHost.keyCode) - 1;
			}
			
			switch(GameCanvas.keyAsIs(DisplayHost.keyCode)){
			case -6:
				//选择按钮
				if(searchPhase==1){
					//正在搜索则进行取消
					((RfcommClient)connection).cancelInquiry();
				}else if (searchPhase == 0 && devices.size() > 0) {
					
					// The search runs on its own thread so that paint does not block while it
					// works.
					new Thread(new DeviceSearchTask(this)).start();
				}else if(searchPhase == 2){
					//返回设备列表
					searchPhase = 0;
					selectedUrls = null;
				}
				break;
			case -7:
				//退出
				if(searchPhase==0){
					try{
						((RfcommClient)connection).cancelInquiry();
						connection.stop();
						GameCanvas.requestState(64);
					}catch(Exception ex){
						ex.printStackTrace();
					}
						
						
					// Set even if stopping threw, so the next applyPendingState still resets the
					// dialog.
					pendingState = 0;
				}

				
				break;
			case -1:

				if(selectedIndex>0){
					//向上
					selectedIndex --;
				}
				break;
			case -2:

				// With an empty list, size()-1 is -1, so the selection never moves down.
				if(selectedIndex<(devices.size()-1)){
					//向下
					selectedIndex ++;
				}
				
				break;
			}
			
	}

	/***************************************************************************
	 * Data receiver callback method.
	 */
	public final void onData(byte[] data) {
		try {
			//连接成功后接收数据
			String message = new String(data, "UTF-8");
			sink.receiveMessage(message);
			
		} catch (Exception e) {
			System.out.println("rec data err:" + mode);
			e.printStackTrace();
		}
	}

	/**
	 * Status callback method.
	 */
	public final void onStatus(int status) {
		// Status values other than 1 and 4 change nothing.
		if (status == 1) {
			statusText = "连接成功";
			pendingState = 1;
			sink.setLinkState(1);
		} else if (status == 4) {
			statusText = "连接中断";
			pendingState = 2;
			sink.setLinkState(0);
		}
	}

	/**
	 * Error callback method.
	 */
	public final void onError(int errorCode) {
		// 服务端：显示错误信息，其它情况继续等待客户端接入
		if (mode == -1) {
			// Codes 0, 2, 10 and 11 end in the error screen. Any other code puts the server back
			// into waiting state 3.
			switch(errorCode) {
			case 0:
				statusText = "开启蓝牙失败，请确保您的蓝牙已开启";
				
				pendingState = 2;
				break;
			case 2:
				statusText = "您的手机不支持蓝牙连接";
				pendingState = 2;
				break;
			case 10:
				statusText = "开启蓝牙服务失败";
				pendingState = 2;
				break;
			case 11:
				statusText = "创建IO流失败";
				System.out.println("创建IO流失败");
				pendingState = 2;
				break;
			default:
				statusText = "正在等待客户端接入";
				
				pendingState = 3;
			}

		}
		// 客户端：显示错误信息，搜索结束后把设备地址替换为设备名
		if (mode == -2) {
			switch (errorCode) {
			case 2:
				statusText = "您的手机不支持蓝牙连接";
				pendingState = 2;
				break;
			case 0:
				statusText = "开启蓝牙失败，请确保您的蓝牙已开启";
				pendingState = 2;
				break;
			case 5:
				statusText = "没有发现相关服务，连接失败";
				pendingState = 2;
				break;
			case 12:
				statusText = "启动设备搜索错误";
				pendingState = 2;
				break;
			case 10:
				statusText = "启动服务搜索错误";
				pendingState = 2;
				break;
			case 11:
				statusText = "创建IO流失败";
				pendingState = 2;
				break;
			case 7:
				statusText = "服务中没有发现可用的url";
				pendingState = 2;
				break;
			case 9:
				//添加设备名到列表
				searchPhase = 0;
				try {
					
					// Names replace addresses in place. With zero devices the loop never runs, so
					// a null deviceAddresses is not touched.
					for (int i = 0; i < devices.size(); i++) {
						deviceAddresses[i] = ((RemoteDevice) devices.elementAt(i)).getFriendlyName(false);
					}
				} catch (Exception e) {
					System.out.println("add device error!");
					e.printStackTrace();
				}
				break;
			}
			// Runs after every client error code, including codes not listed, so the list screen
			// always leaves searching mode.
			searchPhase = 0;
		}
	}

	/**
	 * Returns current state.
	 */
	public final int getState() {
		return state;
	}

	public final void sendMessage(String message) {
		// 仅在连接成功后发送
		if (state == 1) {
			try {
				connection.send(message.getBytes("UTF-8"));
			} catch (Exception e) {
				System.out.println("send data error!");
				e.printStackTrace();
			}
		}
	}

	public final void onDeviceFound(RemoteDevice device) {
		devices.addElement(device);
		try {
			// Every address is rebuilt on each new device. A null address becomes its index as
			// text, for example "2".
			deviceAddresses = new String[devices.size()];
			for (int i = 0; i < devices.size(); i++) {
				deviceAddresses[i] = ((RemoteDevice) devices.elementAt(i)).getBluetoothAddress();
				if(deviceAddresses[i]==null){
					deviceAddresses[i]=""+i;
				}
			}
		} catch (Exception e) {
			System.out.println("add device error!");
			e.printStackTrace();
		}
	}


	/** The search fields DeviceSearchTask reads and sets. */
	static void setSearchPhase(Dialog dialog, int phase) {
		dialog.searchPhase = phase;
	}

	static void setLines(Dialog dialog, String[] lines) {
		dialog.selectedUrls = lines;
	}

	static String[] getLines(Dialog dialog) {
		return dialog.selectedUrls;
	}

	static Link getClient(Dialog dialog) {
		return dialog.connection;
	}

	static Vector getDevices(Dialog dialog) {
		return dialog.devices;
	}

	static int getDeviceIndex(Dialog dialog) {
		return dialog.selectedIndex;
	}
}
