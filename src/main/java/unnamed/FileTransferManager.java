package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.jallanor.PCAny.Blastsock.JBlastSock;
import net.jallanor.PCAny.FileTransferApplication;
import net.jallanor.PCAny.KmsProto;
import net.jallanor.PCAny.fileTransfer.FileData;
import net.jallanor.PCAny.fileTransfer.PCFileData;

/**
 * Transfers files and directories between the mobile device and the PC over
 * a command socket and a data socket on the ap2p channel.
 */
public class FileTransferManager implements FileTransferListener {
	private static volatile FileTransferManager instance = null;
	private static boolean running = false;

	private final String logTag = "FileTransfer";

	private KmsProto kmsProto = null;

	public boolean connected = false;
	public boolean dataConnected = false;
	private final int bufferSize = 4096;

	private DataSocketThread dataThread = null;
	private JBlastSock commandSocket = null;
	private JBlastSock dataSocket = null;

	private FileTransferListener2 progressView = null;

	private int totalFileCount = 0;
	private int doneFileCount = 0;
	private volatile boolean transferring = true;

	private ArrayList<FileData> sendFiles = null;
	private ArrayList<PCFileData> receiveFiles = null;
	private ArrayList<PCFileData> receivedDirectories = null;
	private ArrayList<String> driveNames = null;

	/*** command types ***/
	private final int dirRemoveType = 0x05;
	private final int fileRemoveType = 0x06;

	int pendingAction;
	private int commandState = 0;

	/**
	 * for receiving directory
	 */
	private boolean receiveMode = false;
	private String currentDirectory = Environment.getExternalStorageDirectory().getPath() + "/";
	private String currentRemotePath = null;
	private FileData currentSendFile = null;

	private FileSelectionListener fileListCallback = null;
	private SendThread sendThread = null;
	private ReceiveThread receiveThread = null;

	ArrayList<String> directoryStack = new ArrayList<String>();

	private boolean closed = false;
	boolean waitingForReceiver = false;
	private boolean skipExisting = false;

	FileTransferApplication app = null;

	String serverName;
	int channelId;
	int serverNum;

	public static FileTransferManager getInstance(String serverName,
			int channelId, int serverNum, Context context) throws IOException {
		if (instance == null) {
			synchronized (FileTransferManager.class) {
				instance = new FileTransferManager(serverName, channelId, serverNum, context);
			}
		}
		return instance;
	}

	public static void release() {
		if (instance != null) {
			synchronized (FileTransferManager.class) {
				running = false;
				instance = null; // lose the reference to the singleton object
			}
		}
	}

	/**
	 * FileTransferManager constructor Set the FileTransferManager object and start commandSocketThread
	 * 
	 * @param id
	 *            server name
	 * @param channel
	 *            channel id
	 * @param num
	 *            server number
	 * @param context
	 *            application context
	 */
	public FileTransferManager(String id, int channel, int num, Context context) {
		app = (FileTransferApplication) context.getApplicationContext();
		app.setFileTansferObserver(this);

		serverName = id;
		channelId = channel;
		serverNum = num;

		running = true;

		new CommandSocketThread().start();
	}

	/**
	 * Command Socket Thread connect to the ap2p channel 
	 * send request message
	 */
	class CommandSocketThread extends Thread {
		private CommandSocketThread() {
		}

		public void run() {
			boolean success = connectCommandSocket();
			if (success) {
				success = initCommandCrypto();
				if (success) {
					connected = true;
				}
			}
		}

		/**
		 * Connect command socket to ap2p channel
		 */
		public boolean connectCommandSocket() {
			Log.i("file_T", "connectAp2p");

			boolean success = false;
			try {
				kmsProto = KmsProto.getInstance();

				commandSocket = new JBlastSock(kmsProto.ap2pIP, kmsProto.ap2pPort);
				commandSocket.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY);

				byte[] connectRequest = new byte[52]; // server number

				ByteUtils.writeShortLE((short) 700, connectRequest, 0);
				ByteUtils.writeIntLE(serverNum, connectRequest, 2);
				Log.i("file_T", "servernum : " + serverNum);

				commandSocket.write(connectRequest);

				success = true;

				Log.i("file_T", "connectAp2p " + success);
			} catch (Exception e) {
				Log.e("file_T", "connectAp2p Exception : " + e.toString());
				success = false;
				showErrorDialog(2002, "");
			}
			return success;
		}

		/**
		 * Crypto initialize
		 */
		public boolean initCommandCrypto() {
			boolean success = true;
			try {
				commandSocket.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_CREATEAESKEY);
				Log.i("file_T", "command socketCrypto success");
				success = true;
			} catch (Exception e) {
				Log.e("file_T", "command socketCrypto Exception " + e.toString());
				success = false;
				showErrorDialog(2002, "");
			}

			return success;
		}
	}

	/**
	 * Data Socket Thread connect data socket to ap2p channel
	 */
	class DataSocketThread extends Thread {
		private DataSocketThread() {
		}

		public void run() {
			boolean success = connectDataSocket();
			if (success) {
				try {
					requestDataSocketOpen();
				} catch (IOException e) {
					Log.e("FileTransfer", "data sock open error : " + e.toString());
					showErrorDialog(2002, "");
				}

				if (success) {
					success = initDataCrypto();
					if (success) {
						dataConnected = true;
						closed = false;
					}
				}
			}
		}

		/**
		 * Connect data socket to ap2p channel
		 */
		public boolean connectDataSocket() {
			Log.i("file_T", "connect data socket");

			boolean success = false;
			try {
				dataSocket = new JBlastSock(kmsProto.ap2pIP, kmsProto.ap2pPort);
				dataSocket.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_RECVAESKEY);

				byte[] connectRequest = new byte[52]; // server number

				ByteUtils.writeShortLE((short) 700, connectRequest, 0);
				ByteUtils.writeIntLE(serverNum, connectRequest, 2);
				Log.i("file_T", "servernum : " + serverNum);

				dataSocket.write(connectRequest);

				success = true;

				Log.i("file_T", "connect data socket " + success);
			} catch (Exception e) {
				Log.e("file_T", "connect data socket Exception : " + e.toString());
				success = false;
				showErrorDialog(2002, "");
			}

			return success;
		}

		/**
		 * request for PC
		 * 
		 * @throws IOException
		 */
		public void requestDataSocketOpen() throws IOException {
			byte dataSocketOpenReq[] = { 0x0E };
			commandSocket.writeFully(dataSocketOpenReq);

			Log.i(logTag, "request_dataSocketOpen ");
		}

		/**
		 * Crypto initialize
		 */
		public boolean initDataCrypto() {
			boolean success = true;
			try {
				dataSocket.CryptInit(JBlastSock.CRYPTO_COMMAND.BLASTSOCK_CRYPT_CREATEAESKEY);
				Log.i("file_T", "transfer socketCrypto success");
				success = true;
			} catch (Exception e) {
				Log.e("file_T", "transfer socketCrypto Exception " + e.toString());
				success = false;
				showErrorDialog(2002, "");
			}

			return success;
		}
	}

	/**
	 * request for PC
	 * 
	 * @param path
	 *            directory path
	 * @throws IOException
	 */
	private void sendChangeDirectory(String path) throws IOException {
		byte[] pathBytes = path.getBytes("UTF-16LE");
		short nameLength = (short) pathBytes.length;

		Log.i("file_T", "length : " + nameLength);

		byte sendBytes[] = new byte[3];
		sendBytes[0] = 0x07;

		ByteUtils.writeShortLE(nameLength, sendBytes, 1);
		commandSocket.writeFully(sendBytes);
		commandSocket.writeFully(pathBytes);

		Log.i(logTag, "request_change_directory ");
	}

	/**
	 * request for PC
	 * 
	 * @throws IOException
	 */
	private void requestFileList() throws IOException {
		byte requestFileList[] = { 0x0B };
		commandSocket.writeFully(requestFileList);

		Log.i(logTag, "request_fileList ");
	}

	/**
	 * request for PC
	 * 
	 * @param path
	 *            directory path
	 * @throws IOException
	 */
	private void requestFileListAtPath(String path) throws IOException {
		byte[] pathBytes = path.getBytes("UTF-16LE");
		short nameLength = (short) pathBytes.length;

		byte sendBytes[] = new byte[3];
		sendBytes[0] = 0x17;

		ByteUtils.writeShortLE(nameLength, sendBytes, 1);
		commandSocket.writeFully(sendBytes);
		commandSocket.writeFully(pathBytes);

		Log.i(logTag, "request fileList with directory path ");
	}

	/**
	 * request for PC
	 * 
	 * @throws IOException
	 */
	private void requestDriveList() throws IOException {
		byte requestDriveList[] = { 0x0C };
		commandSocket.writeFully(requestDriveList);

		Log.i(logTag, "request_driveList ");
	}

	/**
	 * request for PC
	 * 
	 * @param oldName
	 *            old name(full path)
	 * @param newName
	 *            new name(full path)
	 * @throws IOException
	 */
	private void sendRename(String oldName, String newName) throws IOException {
		byte[] oldBytes = oldName.getBytes("UTF-16LE");
		short oldBytesLength = (short) oldBytes.length;
		byte[] newBytes = newName.getBytes("UTF-16LE");
		short newBytesLength = (short) newBytes.length;

		byte sendBytes[] = new byte[5];
		sendBytes[0] = 0x04;

		ByteUtils.writeShortLE(oldBytesLength, sendBytes, 1);
		ByteUtils.writeShortLE(newBytesLength, sendBytes, 3);

		commandSocket.writeFully(sendBytes);
		commandSocket.writeFully(oldBytes);
		commandSocket.writeFully(newBytes);

		Log.i(logTag, "request_rename ");
	}

	/**
	 * request for PC
	 * 
	 * @param kind
	 *            type of file
	 * @param path
	 *            path
	 * @throws IOException
	 */
	private void sendRemove(int kind, String path) throws IOException {
		int fileKind = fileRemoveType;
		if (kind == 0x10)
			fileKind = dirRemoveType;

		byte[] pathBytes = path.getBytes("UTF-16LE");
		short nameLength = (short) pathBytes.length;

		byte sendBytes[] = new byte[3];
		sendBytes[0] = (byte) fileKind;

		ByteUtils.writeShortLE(nameLength, sendBytes, 1);
		commandSocket.writeFully(sendBytes);
		commandSocket.writeFully(pathBytes);

		Log.i(logTag, "request remove ");
	}

	/**
	 * response of send command
	 * 
	 * @throws Exception
	 */
	private void receiveCommandMessage() throws Exception {
		byte[] recvBytes = new byte[1];
		commandSocket.readFully(recvBytes);

		byte responseType = recvBytes[0];
		Log.i(logTag, "command receiveMessage type : " + responseType);

		switch (responseType) {
		case 0: // OK
			if (commandState == 5) {
				requestFileList();

				receiveFiles = new ArrayList<PCFileData>();
				this.receiveFileListMessage();
			}
			break;

		case 1: // error
			Log.e(logTag, "fail PC change Directory");
			break;

		default:
			break;
		}
	}

	/**
	 * response of send command. rename
	 * 
	 * @throws Exception
	 */
	private void receiveRenameMessage() throws Exception {
		byte[] recvBytes = new byte[1];
		commandSocket.readFully(recvBytes);

		byte responseType = recvBytes[0];
		Log.i(logTag, "command receive rename Message type : " + responseType);

		switch (responseType) {
		case 0: // OK
			requestFileListAtPath(app.getCurrentPCDir());

			receiveFiles = new ArrayList<PCFileData>();
			this.receiveFileListMessage();
			break;

		case 1: // error
			Log.e(logTag, "fail PC rename");
			break;

		default:
			break;
		}
	}

	/**
	 * response of send command. remove
	 * 
	 * @throws IOException
	 */
	private void receiveRemoveMessage() throws IOException {
		byte[] recvBytes = new byte[1];
		commandSocket.readFully(recvBytes);

		byte responseType = recvBytes[0];
		Log.i(logTag, "command receive remove Message type : " + responseType);

		switch (responseType) {
		case 0: // OK
			requestFileListAtPath(app.getCurrentPCDir());

			receiveFiles = new ArrayList<PCFileData>();
			this.receiveFileListMessage();
			break;

		case 1: // error
			Log.e(logTag, "fail PC remove");
			break;

		default:
			break;
		}
	}

	/**
	 * Response of requesting sub File list
	 * 
	 * @throws IOException
	 */
	private void receiveFileListMessage() throws IOException {
		byte[] recvBytes = new byte[1];
		commandSocket.readFully(recvBytes);

		byte responseType = recvBytes[0];
		Log.i(logTag, "command receiveMessage type : " + responseType);

		byte[] typeBytes;
		byte[] lengthBytes;
		byte[] dateBytes;
		Long fileSize;

		switch (responseType) {
		case 0: // one entry follows
			typeBytes = new byte[4];
			commandSocket.readFully(typeBytes);
			int fileType = ByteUtils.readIntLittleEndian(typeBytes, 0);
			Log.i(logTag, "file type : " + fileType);

			lengthBytes = new byte[8];
			commandSocket.readFully(lengthBytes);
			fileSize = ByteUtils.readLongLE(lengthBytes, 0);
			Log.i(logTag, "file size : " + fileSize);

			dateBytes = new byte[8];
			commandSocket.readFully(dateBytes);

			lengthBytes = new byte[2];
			commandSocket.readFully(lengthBytes);
			short nameLength = ByteUtils.readShortLE(lengthBytes, 0);
			Log.i(logTag, "file name length : " + nameLength);

			byte[] nameBytes = new byte[nameLength];
			commandSocket.readFully(nameBytes);
			String fileName = new String(nameBytes, "UTF-16LE");
			fileName = fileName.split("\u0000")[0];

			Log.i(logTag, "file name : " + fileName);

			if ((fileType == 0x10 || fileType == 0x20) // When file type is directory or file, or not . or ..
					&& !fileName.equals(".") && !fileName.equals("..")) {
				final PCFileData fileData = new PCFileData();

				fileData.setType(fileType);
				fileData.setSize(fileSize.longValue());
				fileData.setName(fileName);
				fileData.setChecked(false);

				if (receiveMode) {
					if (isLocalName(fileName)) {
						if (fileType == 0x10) { // directory
							fileData.setRemotePath(currentRemotePath + fileName + "/");
							receivedDirectories.add(fileData);
						} else {
							fileData.setLocalDirectory(currentDirectory);
							fileData.setRemotePath(currentRemotePath + fileName);
							receiveFiles.add(fileData);
						}
					}
				} else {
					receiveFiles.add(fileData);
				}
			}

			this.receiveFileListMessage();
			break;

		case 2: // end of list
			byte[] emptyBytes = new byte[22];
			commandSocket.readFully(emptyBytes);

			if (!receiveMode) {
				fileListCallback.onPCFileList(receiveFiles);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Response of requesting drive list
	 * 
	 * @throws IOException
	 */
	private void receiveDriveListMessage() throws IOException {
		byte[] recvBytes = new byte[1];
		commandSocket.readFully(recvBytes);

		byte responseType = recvBytes[0];

		byte[] emptyBytes;
		byte[] lengthBytes;

		switch (responseType) {
		case 0: // one drive follows
			Log.i(logTag, "receive drive type : nFTD_OK");

			emptyBytes = new byte[4];
			commandSocket.readFully(emptyBytes);

			lengthBytes = new byte[2];
			commandSocket.readFully(lengthBytes);
			short nameLength = ByteUtils.readShortLE(lengthBytes, 0);
			Log.i(logTag, "file name length : " + nameLength);

			byte[] nameBytes = new byte[nameLength];
			commandSocket.readFully(nameBytes);
			String fileName = new String(nameBytes, "UTF-16LE");
			fileName = fileName.split("\u0000")[0];

			Log.i(logTag, "file name : " + fileName);

			driveNames.add(fileName);

			this.receiveDriveListMessage();
			break;

		case 2: // end of list
			emptyBytes = new byte[6];
			commandSocket.readFully(emptyBytes);

			fileListCallback.onDriveList(driveNames);
			break;

		default:
			break;
		}
	}

	/**
	 * Client function. Start send thread
	 * 
	 * @param list
	 *            file list which to be sent
	 */
	private void startSending(ArrayList<FileData> list) {
		if (dataThread == null) {
			dataThread = new DataSocketThread();
			dataThread.start();
		}

		this.sendFiles = new ArrayList<FileData>();
		this.sendFiles = list;

		sendThread = new SendThread();
		sendThread.start();
	}

	/**
	 * client function. send create directory message to PC server
	 * 
	 * @param directoryPath
	 *            directory path
	 * @param isCommand
	 *            send over the command socket instead of the data socket
	 * 
	 * @throws IOException
	 */
	private void sendCreateDirectory(String directoryPath, boolean isCommand)
			throws IOException {
		byte[] pathBytes = directoryPath.getBytes("UTF-16LE");
		short nameLength = (short) pathBytes.length;

		byte requestBytes[] = new byte[3];

		requestBytes[0] = 0x03; // create directory

		ByteUtils.writeShortLE(nameLength, requestBytes, 1);

		if (isCommand) {
			commandSocket.writeFully(requestBytes);
		} else {
			dataSocket.writeFully(requestBytes);
		}

		if (isCommand) {
			commandSocket.writeFully(pathBytes);
		} else {
			dataSocket.writeFully(pathBytes);
		}

		Log.i(logTag, "request_create directory ");
	}

	/**
	 * client function 
	 * send file check message to PC server
	 * 
	 * @param file
	 *            request check file
	 * @throws IOException
	 */
	private void sendCheckFile(FileData file) throws IOException {
		byte[] pathBytes = file.getRemotePath().getBytes("UTF-16LE");
		short nameLength = (short) pathBytes.length;

		// for debugging.
		Log.i("file_T", "length : " + nameLength);

		byte requestBytes[] = new byte[3];

		requestBytes[0] = 0x10; // check file

		ByteUtils.writeShortLE(nameLength, requestBytes, 1);
		dataSocket.writeFully(requestBytes);
		dataSocket.writeFully(pathBytes);

		byte[] lengthBytes = new byte[8];
		ByteUtils.writeLongLE(file.getSize(), lengthBytes, 0);
		dataSocket.writeFully(lengthBytes);

		Log.i(logTag, "request_checkFile ");
	}

	/**
	 * Request file transfer to Client to server
	 * 
	 * @param fileData
	 *            file which to be transfer
	 * @throws IOException
	 */
	private void sendFileAck(PCFileData fileData) throws IOException {
		byte[] pathBytes;

		pathBytes = fileData.getRemotePath().getBytes("UTF-16LE");
		short nameLength = (short) pathBytes.length;

		Log.i("file_T", "currentFile.getAbsolutePath length : "
				+ fileData.getRemotePath() + "/" + nameLength);

		byte requestBytes[] = new byte[3];

		requestBytes[0] = 0x11; // file transfer ack

		ByteUtils.writeShortLE(nameLength, requestBytes, 1);
		dataSocket.writeFully(requestBytes);
		dataSocket.writeFully(pathBytes);

		Log.i(logTag, "request file transfer ack ");
	}

	/**
	 * Exist file common flag function
	 * 
	 * @param action
	 *            exist flag type
	 * @throws IOException
	 */
	private void sendExistFlag(int action) throws IOException {
		byte requestBytes[] = { (byte) action };
		dataSocket.writeFully(requestBytes);

		Log.i(logTag, "send Exist Flag : " + action);
	}

	/**
	 * Exist file continue function
	 * 
	 * @param fileLength
	 *            exist file size
	 * @throws IOException
	 */
	private void sendContinueExisting(long fileLength) throws IOException {
		byte requestBytes[] = new byte[1];
		requestBytes[0] = 19;

		byte[] lengthBytes = new byte[8];
		ByteUtils.writeLongAt(lengthBytes, 0, fileLength);

		dataSocket.writeFully(requestBytes);
		dataSocket.writeFully(lengthBytes);

		Log.i(logTag, "send Exist File -> Continue");
	}

	/**
	 * client function create directory result
	 * 
	 * @throws IOException
	 */
	private void receiveCreateDirectoryResult(boolean isCommand)
			throws IOException {
		byte[] recvBytes = new byte[1];

		if (isCommand) {
			commandSocket.readFully(recvBytes);
		} else {
			dataSocket.readFully(recvBytes);
		}

		byte responseType = recvBytes[0];

		switch (responseType) {
		case 0:
			Log.i(logTag, "receive create directory result : nFTD_OK");
			break;

		case 1:
			Log.e(logTag, "receive create directory result : nFTD_Error");
			break;

		default:
			break;
		}
	}

	/**
	 * client function Receive Check File(file exist / not exist, space exist) 
	 * from server And take necessary action
	 * 
	 * @throws IOException
	 */
	private synchronized void receiveCheckFileResult() throws IOException {
		byte[] recvBytes = new byte[1];
		dataSocket.readFully(recvBytes);

		byte responseType = recvBytes[0];

		byte[] lengthBytes;
		Long existSize;

		switch (responseType) {
		case 0:
			Log.i(logTag, "receive check file type : nFTD_OK");

			// take necessary action
			sendFile(currentSendFile, 0);
			break;

		case 1:
			Log.e(logTag, "receive check file type : nFTD_Error");
			totalFileCount--;
			showErrorDialog(1, currentSendFile.getName());
			waitForSender();
			break;

		case 18: // file already exists on the PC
			Log.i(logTag, "receive check file type : nFTD_FileExist");

			lengthBytes = new byte[8];
			dataSocket.readFully(lengthBytes);
			existSize = ByteUtils.readLongLE(lengthBytes, 0);

			Log.i(logTag, "exist file name / size : " + currentSendFile.getName() + "/" + existSize);

			if (!skipExisting) {
				showErrorDialog(18, currentSendFile.getName());
				waitForSender();
			}

			if (pendingAction == 20) { // overwrite
				sendExistFlag(20);
				sendFile(currentSendFile, 0);
			} else if (pendingAction == 19) { // continue
				sendExistFlag(19);
				sendFile(currentSendFile, existSize);
			} else if (pendingAction == 21) { // cancel
				totalFileCount--;
				sendExistFlag(21);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * client function Receive Transfer File Ack
	 * 
	 * @throws IOException
	 */
	private void receiveFileAck(PCFileData fileData) throws IOException {
		byte[] recvBytes = new byte[1];
		dataSocket.readFully(recvBytes);

		byte responseType = recvBytes[0];
		
		switch (responseType) {
		case 0:
			checkLocalFile(fileData);
			break;

		case 1:
			Log.i(logTag, "receive request file ack : error");
			totalFileCount--;
			showErrorDialog(1, fileData.getName());
			waitForReceiver();
			break;

		default:
			break;
		}
	}

	/**
	 * Check Local file function
	 * 
	 * @param fileData request check file
	 */
	private void checkLocalFile(PCFileData fileData) {
		try {
			if (hasEnoughSpace(fileData.getSize())) {
				File file = new File(fileData.getLocalDirectory() + fileData.getName());
				if (!file.exists()) {
					sendExistFlag(0);
					receiveFile(fileData, -100);
				} else {

					if (!skipExisting) {
						showErrorDialog(18, fileData.getName());
						waitForReceiver();
					}
					
					if (pendingAction == 20) { // overwrite
						sendExistFlag(20);
						receiveFile(fileData, -100);
					} else if (pendingAction == 19) { // continue
						sendContinueExisting(file.length());
						receiveFile(fileData, file.length());
					} else if (pendingAction == 21) { // cancel
						totalFileCount--;
						sendExistFlag(21);
					}
				}
			} else {
				// not enough space on the device
				sendExistFlag(1);
			}
		} catch (IOException e) {
			Log.e(logTag, "send check file error : " + e.toString());
			showErrorDialog(2001, "");
		}
	}

	/**
	 * client function sendFile
	 * 
	 * @param currentFile file object
	 * @param seek seek pointer
	 */
	public boolean sendFile(FileData currentFile, long seek) {
		progressView.onLoadProgressView();

		doneFileCount++;
		progressView.onFileCnt(currentFile.getName(), doneFileCount, totalFileCount);

		try {
			RandomAccessFile randomFile = new RandomAccessFile(
					currentFile.getPath(), "r");

			long fileLength = currentFile.getSize();

			if (seek > 0) {
				randomFile.seek(seek);
				fileLength -= seek;
			}
			long leftFileLength = fileLength;

			byte[] buffer = new byte[bufferSize];
			int len = 0;
			long sum = 0;
			int progress = 0;
			int percent;

			// while paused, keeps looping until transferring is set again
			while (true) {
				if (transferring) {
					if (leftFileLength > bufferSize) {
						len = randomFile.read(buffer, 0, bufferSize);

						if (len == -1)
							break;

						dataSocket.writeFully(buffer);
					} else {
						byte[] remainBuffer = new byte[(int) leftFileLength];
						len = randomFile.read(remainBuffer, 0, (int) leftFileLength);

						if (len == -1)
							break;

						dataSocket.writeFully(remainBuffer);
					}

					leftFileLength -= len;
					sum += len;

					if (sum > 0)
						percent = (int) (100 * sum / fileLength);
					else
						percent = 100;

					if (percent > progress) {
						progressView.onProgress(percent);
						progress = percent;
					}
				}

				if (leftFileLength <= 0)
					break;
			}

			randomFile.close();

			if (doneFileCount == totalFileCount) {
				doneFileCount = 0;
				totalFileCount = 0;

				progressView.onRemoveProgressView();
			}
		} catch (IOException e) {
			Log.e(logTag, "fileTransferRequest Exception "
					+ e.toString());
			showErrorDialog(2000, "");
		}

		return true;
	}

	/**
	 * client function receiveFile
	 * 
	 * @param fileData file object
	 * @param from size already present locally, or -100 for a new file
	 */
	private void receiveFile(PCFileData fileData, long from) {
		progressView.onLoadProgressView();

		doneFileCount++;
		progressView.onFileCnt(fileData.getName(), doneFileCount, totalFileCount);

		try {
			RandomAccessFile file = new RandomAccessFile(fileData.getLocalDirectory()
					+ fileData.getName(), "rw");
			Log.i("FileTransfer", "save mobile path : " + fileData.getLocalDirectory());
			if (from == -100) file.setLength(0); // a new file or an overwrite

			long fileSize = fileData.getSize();
			long sz = 0;
			int progress = 0;
			int percent;

			if (from > -100) {
				file.seek(file.length());

				fileSize -= from;
				if (fileSize == 0) {
					progressView.onProgress(100);
				}
			}
			long leftFileLength = fileSize;

			// while paused, keeps looping until transferring is set again
			while (leftFileLength > 0) {
				if (transferring) {
					Log.i("FileTransfer", "leftFileLength : " + leftFileLength);

					int blockSize = bufferSize;

					if (leftFileLength > bufferSize) {
						blockSize = bufferSize;
					} else {
						blockSize = (int) leftFileLength;
					}

					byte[] bytes = new byte[blockSize];

					dataSocket.readFully(bytes);

					file.write(bytes);

					sz += blockSize;
					leftFileLength -= blockSize;

					if (sz > 0)
						percent = (int) (100 * sz / fileSize);
					else
						percent = 100;

					if (percent > progress) {
						progressView.onProgress(percent);
						progress = percent;
					}
				}
			}
			file.close();

			if (doneFileCount == totalFileCount) {
				doneFileCount = 0;
				totalFileCount = 0;

				progressView.onRemoveProgressView();
			}
		} catch (Exception e) {
			Log.e("FileTransfer", "receiveTransferAck " + e.toString());
			showErrorDialog(2001, "");
		}
	}

	public void setFileListCallback(FileSelectionListener listener) {
		this.fileListCallback = listener;
	}

	/**
	 * client function SendThread Thread. Send Files Auto.
	 */
	class SendThread extends Thread {
		private SendThread() {
		}

		public void run() {
			while (!dataConnected) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {

				}
			}

			try {
				for (FileData f : sendFiles) {
					if (!new File(f.getPath()).isDirectory()) {
						totalFileCount++;
					}
				}

				for (FileData f : sendFiles) {
					File currentFile = new File(f.getPath());
					if (currentFile.isDirectory()) {
						sendCreateDirectory(f.getRemotePath(), false);
						receiveCreateDirectoryResult(false);
					} else {
						sendCheckFile(f);
						currentSendFile = f;
						receiveCheckFileResult();
					}
				}

				pendingAction = 1000;
				skipExisting = false;
				progressView.onRemoveProgressView();
				showErrorDialog(1001, null);

			} catch (IOException e) {
				Log.e(logTag, e.toString());
				showErrorDialog(2000, "");
			}
		}
	}

	/**
	 * client function ReceiveThread Thread. Receive Files
	 */
	class ReceiveThread extends Thread {
		private ReceiveThread() {
		}

		public void run() {
			while (!dataConnected) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}

			try {
				for (PCFileData fileData : receiveFiles) {
					Log.i(logTag, "receive file list : " + fileData.getRemotePath());
					sendFileAck(fileData);
					receiveFileAck(fileData);
				}

				pendingAction = 1000;
				skipExisting = false;
				progressView.onRemoveProgressView();
				receiveMode = false;
				showErrorDialog(1002, null);

			} catch (UnsupportedEncodingException e) {
				Log.e(logTag, "fileTransferRequest error : " + e.toString());
			} catch (IOException e) {
				Log.e(logTag, "fileTransferRequest error : " + e.toString());
				showErrorDialog(2001, "");
			}

		}
	}

	/**
	 * From AP2P Server Send Files
	 * 
	 * @param kind request kind
	 * @param pageFiles file list
	 * @param pageIndex page index
	 */
	@Override
	public void onReceiveFiles(int kind, ArrayList<PCFileData> pageFiles, int pageIndex) {
		switch (kind) {
		case 17:
			setProgressView(app.getVncActivityObserver());

			receiveMode = true;
			receiveFiles = new ArrayList<PCFileData>();
			
			currentDirectory = app.getCurrentMobileDir() + "/";
			
			this.receiveDirectoryTree(pageFiles);

			// after the folders' lists: its open request goes on the same command socket
			if (dataThread == null) {
				dataThread = new DataSocketThread();
				dataThread.start();
			}
			totalFileCount = receiveFiles.size();
			doneFileCount = 0;

			receiveThread = new ReceiveThread();
			receiveThread.start();
			
			break;
		}
	}

	/**
	 * client function function Receive Directory Tree
	 * 
	 * @param pageFiles page files
	 */
	private void receiveDirectoryTree(ArrayList<PCFileData> pageFiles) {
		directoryStack.add(currentDirectory);
		for (PCFileData fileData : pageFiles) {
			if (!isLocalName(fileData.getName().replaceFirst("/$", ""))) { // a picked folder ends in "/"
				continue;
			}
			String remotePath = fileData.getRemotePath();
			try {
				boolean isFolder = remotePath.substring(remotePath.length() - 1, remotePath.length()).equals("/");
				if (isFolder) {
					currentDirectory = directoryStack.get(directoryStack.size() - 1)
							+ fileData.getName() + "/";

					createFolder(currentDirectory);

					currentRemotePath = remotePath;
					this.requestFileListAtPath(currentRemotePath);
					receivedDirectories = new ArrayList<PCFileData>();
					this.receiveFileListMessage();

					receiveDirectoryTree(receivedDirectories);
				} else {
					fileData.setLocalDirectory(directoryStack.get(directoryStack.size() - 1));

					receiveFiles.add(fileData);
				}
			} catch (UnsupportedEncodingException e) {
				Log.e(logTag, e.toString());
			} catch (IOException e) {
				Log.e(logTag, e.toString());
				showErrorDialog(2001, "");
			}
		}

		currentDirectory = directoryStack.get(directoryStack.size() - 1);
		directoryStack.remove(directoryStack.size() - 1);
	}

	/**
	 * Whether a name received from the PC is a single path element
	 * 
	 * @param name file or directory name
	 */
	private boolean isLocalName(String name) {
		return name != null && name.length() > 0
				&& !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf(File.separatorChar) < 0;
	}

	/**
	 * Client function create folder
	 * 
	 * @param path directory path
	 */
	private void createFolder(String path) {
		File receiveDirectory = new File(path);
		if (!receiveDirectory.exists())
			receiveDirectory.mkdirs();

		Log.i(logTag, "create new folder : " + receiveDirectory.getPath());
	}

	@Override
	public void onTransferCancelled() {
		closed = true;

		dataSocket.close();
		dataConnected = false;
		receiveMode = false;

		dataThread = null;

		doneFileCount = 0;
		totalFileCount = 0;
	}

	/**
	 * if progress detect notify receiver or sender thread
	 */
	@Override
	public void onDialogAnswer(int action) {
		switch (action) {
		case 1:
			if (waitingForReceiver) {
				waitingForReceiver = false;
				notifyReceiver();
			} else {
				notifySender();
			}
			break;
		case 19:
			pendingAction = 19;
			break;
		case 20:
			pendingAction = 20;
			if (waitingForReceiver) {
				waitingForReceiver = false;
				notifyReceiver();
			} else {
				notifySender();
			}
			break;
		case 21:
			pendingAction = 21;
			if (waitingForReceiver) {
				waitingForReceiver = false;
				notifyReceiver();
			} else {
				notifySender();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onExistingFileChoice(int action, boolean skip) {
		skipExisting = skip;

		switch (action) {
		case 19:
			pendingAction = 19;
			if (waitingForReceiver) {
				waitingForReceiver = false;
				notifyReceiver();
			} else {
				notifySender();
			}
			break;
		case 20:
			pendingAction = 20;
			if (waitingForReceiver) {
				waitingForReceiver = false;
				notifyReceiver();
			} else {
				notifySender();
			}
			break;
		case 21:
			pendingAction = 21;
			if (waitingForReceiver) {
				waitingForReceiver = false;
				notifyReceiver();
			} else {
				notifySender();
			}
			break;
		default:
			break;
		}
	}

	private void showErrorDialog(final int errorCode, final String message) {
		if (!closed) {
			new Thread(new Runnable() {
				public void run() {
					progressView.onShowDialog(errorCode, message);
				}
			}).start();
		}
	}

	private void waitForSender() {
		synchronized (sendThread) {
			try {
				sendThread.wait();
			} catch (InterruptedException e) {
				Log.e(logTag, e.toString());
			}
		}
	}

	private void notifySender() {
		synchronized (sendThread) {
			sendThread.notify();
		}
	}

	private void waitForReceiver() {
		waitingForReceiver = true;

		synchronized (receiveThread) {
			try {
				receiveThread.wait();
			} catch (InterruptedException e) {
				Log.e(logTag, e.toString());
			}
		}
	}

	private void notifyReceiver() {
		synchronized (receiveThread) {
			receiveThread.notify();
		}
	}

	private boolean hasEnoughSpace(long fileLength) {
		boolean enoughSpace = false;
		StatFs mobileMemory = new StatFs(Environment.getExternalStorageDirectory().getPath());

		long blocks = mobileMemory.getFreeBlocks();
		int blockSize = mobileMemory.getBlockSize();

		long memory = blockSize * blocks;

		if (fileLength > memory) {
			enoughSpace = false;
		} else {
			Log.i("file_T", "memory : " + memory);
			Log.i("file_T", "fileLength : " + fileLength);
			enoughSpace = true;
		}

		return enoughSpace;
	}
	
	@Override
	public void onDisconnected() {
		closeSockets();
	}

	@Override
	public void onDriveListRequest(int kind) {
		switch (kind) {
		case 6:
			Log.i("file_T", "observer command : REQUEST_DRIVE_LIST");

			setFileListCallback(app.getFileTransferReceiveObserver());
			try {
				driveNames = new ArrayList<String>();
				requestDriveList();
				receiveDriveListMessage();
			} catch (IOException e) {
				Log.e(logTag, e.toString());
			}
			break;
		}
	}

	@Override
	public void onSendFiles(int kind, ArrayList<FileData> files) {
		switch (kind) {
		case 0:
			doneFileCount = 0;
			setProgressView(app.getVncActivityObserver());

			this.startSending(files);
			break;
		}
	}

	@Override
	public void onPathRequest(int kind, String path) {
		switch (kind) {
		case 5:
			Log.i("file_T", "observer command : REQUEST_FILE_LIST");

			commandState = 5;

			setFileListCallback(app.getFileTransferReceiveObserver());
			try {
				sendChangeDirectory(path);
				receiveCommandMessage();
			} catch (Exception e) {
				Log.e(logTag, "receive command socket message error : " + e.toString());
				showErrorDialog(2004, "");
			}

			commandState = 0;
			break;

		case 2:
			try {
				this.sendCreateDirectory(path, true);
				receiveCreateDirectoryResult(true);

				requestFileListAtPath(this.app.getCurrentPCDir());

				receiveFiles = new ArrayList<PCFileData>();
				this.receiveFileListMessage();
			} catch (UnsupportedEncodingException e) {
				Log.e(logTag, "create folder request error : " + e.toString());
			} catch (Exception e) {
				Log.e(logTag, "create folder request error : " + e.toString());
				showErrorDialog(2005, "");
			}
			break;

		}
	}

	@Override
	public void onRenameRequest(int kind, String oldPath, String newPath) {
		Log.i("file_T", "observer command : " + kind);
		switch (kind) {
		case 1:
			try {
				sendRename(oldPath, newPath);
				receiveRenameMessage();
			} catch (UnsupportedEncodingException e) {
				Log.e(logTag, "rename error : " + e.toString());
			} catch (Exception e) {
				Log.e(logTag, "rename error : " + e.toString());
				showErrorDialog(2006, "");
			}
			break;
		}
	}

	@Override
	public void onRemoveRequest(int kind, PCFileData data) {
		switch (kind) {
		case 3:
			try {
				sendRemove(data.getType(), this.app.getCurrentPCDir() + data.getName());
				receiveRemoveMessage();
			} catch (UnsupportedEncodingException e) {
				Log.e(logTag, "file remove error : " + e.toString());
			} catch (IOException e) {
				Log.e(logTag, "file remove error : " + e.toString());
				showErrorDialog(2007, "");
			} 
			break;
		}
	}

	public void setProgressView(FileTransferListener2 v) {
		this.progressView = v;
	}

	public void closeSockets() {
		if (dataSocket == null) {
			if(commandSocket != null)
				commandSocket.close();
		} else {
			if (commandSocket != null) {
				dataSocket.close();
				commandSocket.close();
			} else {
				dataSocket.close();
			}
		}
	}

	@Override
	public void onPauseRequest(int kind) {
		transferring = false;
	}

	@Override
	public void onResumeRequest(int kind) {
		transferring = true;
	}

}
