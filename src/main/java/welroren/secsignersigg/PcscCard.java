package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;

import welroren.common.GeneralOptions;
import welroren.smartcard.pcsc.Pcsc;

public class PcscCard extends SmartCardReader implements ByteTransformer, SecureChannel {

	public static PcscCard openReader(SmartCardManager2 manager, String name, boolean explicitReader, CardSearchState searchState, SignerStatusCallback callback, String libName, String[] excludedReaders,
			boolean debug) throws SecSignerException {
		debugLog = debug;
		String endian = System.getProperty("sun.cpu.endian");
		if (null != endian && !endian.equalsIgnoreCase("little")) {
			Logger.logWarning("PC/SC commands are configured for little endian systems and may not work on this \"" + endian + "\" endian system.");
		}

		if (null == libName) {
			throw new SecSignerException("PC/SC will not be tried, since no library name was set.");
		}

		if (null != callback) {
			callback.showError(0, "PC/SC: Load library");
		}

		try {
			ReaderInfo info = PcscCard.loadLibrary(searchState, callback, libName);
			if (!info.hasReaders()) {
				String cardMessage = "PC/SC: kein Leser installiert";
				Logger.logInfo(cardMessage);
				searchState.skipPcsc();
				if (null != callback) {
					callback.showWarning(2, cardMessage);
				}
				throw new SecSignerException(601, "No PC/SC device installed.");
			}

			if (null != callback) {
				callback.showError(0, "PC/SC bereit");
			}

			boolean connected = false;
			PcscCard reader = null;
			String deviceName = null;

			// Index -1 stands for the preferred reader given by name, the others for the listed readers.
			for (int devNumber = -1; !connected && !searchState.isPcscSkipped() && devNumber < info.getReaderCount(); ++devNumber) {
				if (!PcscCard.isStateCancelled()) {
					if (devNumber == info.getReaderCount() - 1) {
						searchState.skipPcsc();
					}

					if (-1 == devNumber) {
						if (null == name || name.length() <= 6) {
							continue;
						}

						deviceName = name.substring(6);
					} else {
						deviceName = info.getReaderNames()[devNumber];
					}

					if (PcscCard.isExcluded(excludedReaders, deviceName)) {
						Logger.logInfo("PC/SC device " + deviceName + " has been excluded");
						searchState.addSeenCard(deviceName);
					}

					if (searchState.hasSeenCard(deviceName)) {
						continue;
					}

					Logger.logInfo("PC/SC try device \"" + deviceName + "\".");
					searchState.addSeenCard(deviceName);
					if (null != callback) {
						callback.showWarning(0, deviceName);
					}

					boolean exclusiveConnectFailed = false;
					boolean useShared = false;

					do {
						try {
							long[] activeProtocol = new long[1];
							long cardHandle;
							if (exclusiveConnectFailed) {
								useShared = true;
								Logger.logWarning("PC/SC exclusive access to the card is blocked by another connection. Trying to connect in shared mode.");
								cardHandle = info.getPcsc().SCardConnect(info.getHandle(), deviceName, 2L, 3L, activeProtocol);
								Logger.logInfo("PC/SC shared access successful. Beginning a transaction.");
								info.getPcsc().SCardBeginTransaction(cardHandle);
								Logger.logInfo("PC/SC transaction on shared connection begun.");
							} else {
								Logger.logInfo("Opening a PC/SC connection with exclusive access.");
								cardHandle = info.getPcsc().SCardConnect(info.getHandle(), deviceName, 1L, 3L, activeProtocol);
							}

							if (debugLog) {
								Logger.logInfo("active protocol = " + activeProtocol[0]);
							}

							if (0L != cardHandle) {
								try {
									reader = new PcscCard(manager, info.getPcsc(), info.getHandle(), cardHandle, deviceName, activeProtocol[0], false);
								} catch (SecSignerException e) {
									try {
										info.getPcsc().SCardDisconnect(cardHandle, 1L);
									} catch (ParseException e1) {
										Logger.logInfo("PC/SC disconnect from " + deviceName + " failed: " + e1.getMessage() + errorMessage(e1.getErrorOffset()));
									}

									throw e;
								}

								reader.isConnected();
								connected = true;
								continue;
							}

							Logger.logWarning("PC/SC connect to card reader " + deviceName + " failed. But the JVM did not notice it.");
							continue;
						} catch (ParseException e) {
							int rc = e.getErrorOffset();
							String cardMessage = "PC/SC connect to card reader " + deviceName + " failed. " + e.getMessage() + ", code=" + Integer.toHexString(rc) + ": " + errorMessage(rc);
							Logger.logInfo(cardMessage);
							if (rc == -2146434967 || rc == -2146435060) {
								reader = new PcscCard(manager, info.getPcsc(), info.getHandle(), -1L, deviceName, 0L, true);
								connected = true;
								continue;
							}

							if (rc == -2146435061) {
								Logger.logWarning("PC/SC reader is blocked by another connection.");
								exclusiveConnectFailed = true;
								continue;
							}
						} catch (Exception e) {
							Logger.logException(e);
							String cardMessage = "PC/SC connect to " + deviceName + " failed: " + e;
							Logger.logInfo(cardMessage);
							continue;
						}
					} while (exclusiveConnectFailed && !useShared);

					if (!connected) {
						if (!searchState.isFinished() && null != name && !name.isEmpty() && null != callback) {
							callback.showMessage(name);
						}

						if (!explicitReader) {
							throw new SecSignerException("The prefered PC/SC reader was not found.");
						}
					}
				} else {
					throw new SecSignerException("PC/SC search canceled");
				}
			}

			if (!connected) {
				if (null != callback) {
					callback.showWarning(2, "kein Kartenleser gefunden");
				}

				throw new SecSignerException("Connect to PC/SC card reader failed.");
			} else {
				if (null != callback) {
					callback.showWarning(1, deviceName);
					callback.showError(1, "PC/SC OK");
				}

				return reader;
			}
		} catch (ParseException e) {
			Logger.logInfo(e.getMessage() + errorMessage(e.getErrorOffset()));
			throw new SecSignerException(601, errorMessage(e.getErrorOffset()));
		}
	}

	private static boolean isExcluded(String[] excludedReaders, String deviceName) {
		int excludeCount = null == excludedReaders ? 0 : excludedReaders.length;

		for (int i = 0; i < excludeCount; ++i) {
			if (deviceName.toLowerCase().contains(excludedReaders[i].toLowerCase())) {
				return true;
			}
		}

		return false;
	}

	public static String[] listReaders(String libName) throws SecSignerException {
		try {
			ReaderInfo info = PcscCard.loadLibrary(null, null, libName);
			String[] names = info.getReaderNames();
			info.getPcsc().SCardReleaseContext(info.getHandle());
			return names;
		} catch (ParseException e) {
			throw new SecSignerException(601, PcscCard.errorMessage(e.getErrorOffset()));
		}
	}

	public static ReaderInfo loadLibrary(CardSearchState searchState, SignerStatusCallback callback, String libName) throws SecSignerException, ParseException {
		Pcsc pcsc;
		try {
			Logger.logInfo("Load lib: " + libName);
			System.load(libName);
		} catch (UnsatisfiedLinkError e) {
			if (null != searchState) {
				searchState.skipPcsc();
			}

			throw new SecSignerException("Cannot load " + libName + ": " + e);
		}

		String osName = System.getProperty("os.name");
		if ("Linux".equals(osName)) {
			isLinux = true;
		}

		if ("Mac OS X".equals(osName)) {
			isMacOs = true;
		}

		String libName2 = null;
		String libName1;
		if (isLinux) {
			libName1 = "libpcsclite.so";
			libName2 = "libpcsclite.so.1";
		} else if (isMacOs) {
			libName1 = "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC";
		} else {
			libName1 = "winscard.dll";
		}

		try {
			Logger.logInfo("Loading " + libName1);
			pcsc = new Pcsc(libName1);
		} catch (UnsatisfiedLinkError e) {
			if (null == libName2) {
				throw e;
			}

			Logger.logInfo("2Loading " + libName2);
			pcsc = new Pcsc(libName2);
		}

		String reportMessage = "PC/SC: Establish context";
		Logger.logInfo(reportMessage);
		if (null != callback) {
			callback.showError(0, reportMessage);
		}

		ArrayList<String> names = new ArrayList<>();

		try {
			long context = pcsc.SCardEstablishContext();
			reportMessage = "PC/SC: Get the list of present readers";
			Logger.logInfo(reportMessage);
			if (null != callback) {
				callback.showError(0, reportMessage);
			}

			// The reader names come as one string of NUL-terminated entries.
			String readerNamesList = pcsc.SCardListReaders(context);
			int nameStart = 0;

			for (int i = 0; i < readerNamesList.length(); ++i) {
				if (readerNamesList.charAt(i) == '\0') {
					if (i - nameStart < 1) {
						break;
					}

					String readerName = readerNamesList.substring(nameStart, i);
					nameStart = i + 1;
					Logger.logInfo("PC/SC reader listed: \"" + readerName + "\".");
					if (readerName.toLowerCase().contains("datev")) {
						Logger.logInfo("Ignoring PC/SC reader: \"" + readerName + "\".");
					} else {
						names.add(readerName);
					}
				}
			}

			return new ReaderInfo(pcsc, context, names.toArray(new String[0]));
		} catch (ParseException e) {
			if (null != searchState) {
				searchState.skipPcsc();
			}

			throw e;
		} catch (UnsatisfiedLinkError e) {
			if (null != searchState) {
				searchState.skipPcsc();
			}

			throw e;
		}
	}

	private Pcsc pcsc;
	private long cardHandle;
	private long contextHandle;
	private String readerName;
	private long activeProtocol;
	private boolean reconnectPending;
	private SmartCardManager2 owner;
	private static boolean isLinux;
	private static boolean isMacOs;
	private static boolean debugLog;
	private int pinVerifyDirectCode = -1;
	private int pinVerifyStartCode = -1;
	private int pinVerifyFinishCode = -1;
	private int pinModifyDirectCode = -1;
	private int pinModifyStartCode = -1;
	private int pinModifyFinishCode = -1;
	private int pinGetKeyCode = -1;
	private int mctControlCode = -1;
	private int paceControlCode = -1;
	private CardCommands pinPadHandler;
	private boolean paceGenericMapping;
	private boolean paceIntegratedMapping;
	private boolean paceChipAuth;
	private boolean specialPinReader = false;

	private PcscCard(SmartCardManager2 manager, Pcsc pcsc, long contexHandle, long cardHandle, String readerName, long activeProtocol, boolean reconnectPending) throws SecSignerException {
		this.owner = manager;
		this.pcsc = pcsc;
		this.contextHandle = contexHandle;
		this.cardHandle = cardHandle;
		this.readerName = readerName;
		this.activeProtocol = activeProtocol;
		this.reconnectPending = reconnectPending;
		this.specialPinReader = this.readerName.contains("KAAN Advanced") || this.readerName.contains("SecOVID Reader III") || this.readerName.contains("EMV CAP");
		GeneralOptions options = manager.getOptions();
		if (null != options && !options.isSupportReaderPcscWithoutSecurePin() && !this.isAvailable()) {
			throw new SecSignerException("PC/SC reader " + this.readerName + " is not accepted, because it does not support secure PIN entry.");
		} else {
			this.isAvailable();
			if (this.mctControlCode > 0) {
				this.pinPadHandler = new CardCommands(new SecureMessagingAdapter(this), (byte) 1);
			}

			if (this.paceControlCode > 0) {
				try {
					this.readPaceCapabilities();
				} catch (Exception e) {
					Logger.logError("Reader\'s PACE capabilities could not be retrieved: " + e.getMessage());
					Logger.logException(e);
				}
			}

		}
	}

	@Override
	public synchronized boolean isConnected() {
		boolean reconnect = !this.reconnectPending;
		if (reconnect) {
			try {
				long[] state = new long[1];
				long[] protocol = new long[1];
				String message = "pcsc.SCardStatus";
				this.addErrorInfo(message);
				if (debugLog) {
					Logger.logInfo(message);
				}

				this.pcsc.SCardStatus(this.cardHandle, state, protocol);
				this.activeProtocol = protocol[0];
				message = "pcsc state = " + state[0] + ", prot=" + this.activeProtocol;
				if (debugLog) {
					Logger.logInfo(message);
				}

				this.addErrorInfo(message);
				long cmpValue = 1L;
				if (isLinux || isMacOs) {
					cmpValue = 2L;
				}

				boolean status = state[0] != cmpValue;
				return status;
			} catch (ParseException e) {
				reconnect = true;
			}
		} else {
			reconnect = true;
		}

		if (reconnect) {
			try {
				long[] protocol = new long[1];
				String message1;
				if (this.reconnectPending) {
					message1 = "pcsc.SCardConnect " + this.readerName;
					this.addErrorInfo(message1);
					if (debugLog) {
						Logger.logInfo(message1);
					}

					this.cardHandle = this.pcsc.SCardConnect(this.contextHandle, this.readerName, 1L, 3L, protocol);
					message1 = "pcsc.SCardConnect got card = 0x" + Long.toHexString(this.cardHandle);
					this.addErrorInfo(message1);
					if (debugLog) {
						Logger.logInfo(message1);
					}
				} else {
					message1 = "pcsc.SCardReconnect card = 0x" + Long.toHexString(this.cardHandle);
					this.addErrorInfo(message1);
					if (debugLog) {
						Logger.logInfo(message1);
					}

					this.pcsc.SCardReconnect(this.cardHandle, 1L, 3L, 0L, protocol);
				}

				this.reconnectPending = false;
				this.activeProtocol = protocol[0];
				message1 = "active protocol after cardInserted=" + this.activeProtocol;
				this.addErrorInfo(message1);
				if (debugLog) {
					Logger.logInfo(message1);
				}
			} catch (ParseException e) {
				Logger.logInfo("PCSC connect failed. " + e.getMessage() + errorMessage(e.getErrorOffset()));
			}
		}

		return false;
	}

	@Override
	public synchronized void connect() throws SecSignerException {
		try {
			Logger.logInfo("pcsc.SCardDisconnect");
			this.pcsc.SCardDisconnect(this.cardHandle, 1L);
		} catch (ParseException e) {
			throw new SecSignerException("Error when disconnecting from smart card. " + e.getMessage() + errorMessage(e.getErrorOffset()));
		}

		try {
			Logger.logInfo("pcsc.SCardReleaseContext");
			this.pcsc.SCardReleaseContext(this.contextHandle);
		} catch (ParseException e) {
			throw new SecSignerException("Error when releasing PC/SC smart card context. " + e.getMessage() + errorMessage(e.getErrorOffset()));
		}
	}

	@Override
	public byte[] transform(byte[] data, byte b) throws SecSignerException {
		return this.transmit(data);
	}

	@Override
	public byte[] transmit(byte[] cmd) throws SecSignerException {
		String message = "pcsc.SCardTransmit-> card=0x" + Long.toHexString(this.cardHandle) + ", prot=" + this.activeProtocol + ", command=" + HexUtil.toHex(cmd);
		this.addErrorInfo(message);
		if (debugLog) {
			Logger.logInfo(message);
		}

		byte[] cmd1;
		synchronized (this.owner) {
			try {
				cmd1 = this.pcsc.SCardTransmit(this.cardHandle, this.activeProtocol, cmd);
				message = "pcsc.SCardTransmit<- ret=" + HexUtil.toHex(cmd1);
				this.addErrorInfo(message);
				if (debugLog) {
					Logger.logInfo(message);
				}
			} catch (ParseException e) {
				throw new SecSignerException("Error when sending APDU to smart card. " + e.getMessage() + errorMessage(e.getErrorOffset()));
			}
		}

		return cmd1;
	}

	public byte[] controlMct(byte[] data, byte writeZero) throws SecSignerException {
		byte[] rdrToPcDataBlock;
		try {
			String rc = "-> SCardControl mctReaderDirectIoctl card=0x" + Long.toHexString(this.cardHandle) + ", controlCode=0x" + Integer.toHexString(this.mctControlCode) + ", command="
					+ HexUtil.toHex(data);
			this.addErrorInfo(rc);
			if (debugLog) {
				Logger.logInfo(rc);
			}

			rdrToPcDataBlock = this.pcsc.SCardControl(this.cardHandle, this.mctControlCode, data);
		} catch (ParseException e) {
			Logger.logException(e);
			throw new SecSignerException("PC/SC MCT direct failed: " + errorMessage(e.getErrorOffset()));
		}

		String rc1 = "pcsc mct direct got rdrToPcDataBlock=" + HexUtil.toHex(rdrToPcDataBlock);
		this.addErrorInfo(rc1);
		if (debugLog) {
			Logger.logInfo(rc1);
		}

		return rdrToPcDataBlock;
	}

	@Override
	public boolean isAvailable() {
		if (this.readerName.contains("Fujitsu Siemens SmartCard Keyboard USB")) {
			Logger.logWarning("Reader " + this.readerName + " not tested for secure PIN entry yet with all smartcards.");
		}

		int controlCode = 3224864;
		byte[] command = new byte[0];
		String message = "check for secure PIN entry, pcsc.SCardControl-> card=" + Long.toHexString(this.cardHandle) + ", controlCode=0x" + Integer.toHexString(controlCode) + ", command="
				+ HexUtil.toHex(command);
		this.addErrorInfo(message);
		if (debugLog) {
			Logger.logInfo(message);
		}

		byte[] featureTlv;
		try {
			featureTlv = this.pcsc.SCardControl(this.cardHandle, controlCode, command);
		} catch (ParseException e) {
			Logger.logInfo("SCardControl CM_IOCTL_GET_FEATURE_REQUEST default failed: " + e.getMessage());
			controlCode = 1107299656;
			message = "pcsc.SCardControl-> card=0x" + Long.toHexString(this.cardHandle) + ", controlCode=0x" + Integer.toHexString(controlCode) + ", command=" + HexUtil.toHex(command);
			this.addErrorInfo(message);
			if (debugLog) {
				Logger.logInfo(message);
			}

			try {
				featureTlv = this.pcsc.SCardControl(this.cardHandle, controlCode, command);
			} catch (ParseException e1) {
				Logger.logInfo("Could not get features from PC/SC reader, rcW=" + e.getErrorOffset() + ", rcL=" + e1.getErrorOffset());
				return false;
			}
		}

		message = "pcsc got featureTlv =" + HexUtil.toHex(featureTlv);
		this.addErrorInfo(message);
		if (debugLog) {
			Logger.logInfo(message);
		}

		// Each feature TLV carries a 4-byte big-endian control code.
		int len;

		for (int offset = 0; offset < featureTlv.length - 5; offset += len + 2) {
			byte tag = featureTlv[offset];
			len = featureTlv[offset + 1] & 255;
			switch (tag) {
			case 1:
				this.pinVerifyStartCode = 0;

				for (int i = 0; i < 4; ++i) {
					this.pinVerifyStartCode |= (featureTlv[offset + 2 + i] & 255) << 24 - i * 8;
				}
				break;
			case 2:
				this.pinVerifyFinishCode = 0;

				for (int i = 0; i < 4; ++i) {
					this.pinVerifyFinishCode |= (featureTlv[offset + 2 + i] & 255) << 24 - i * 8;
				}
				break;
			case 3:
				this.pinModifyStartCode = 0;

				for (int i = 0; i < 4; ++i) {
					this.pinModifyStartCode |= (featureTlv[offset + 2 + i] & 255) << 24 - i * 8;
				}
				break;
			case 4:
				this.pinModifyFinishCode = 0;

				for (int i = 0; i < 4; ++i) {
					this.pinModifyFinishCode |= (featureTlv[offset + 2 + i] & 255) << 24 - i * 8;
				}
				break;
			case 5:
				this.pinGetKeyCode = 0;

				for (int i = 0; i < 4; ++i) {
					this.pinGetKeyCode |= (featureTlv[offset + 2 + i] & 255) << 24 - i * 8;
				}
				break;
			case 6:
				this.pinVerifyDirectCode = 0;

				for (int i = 0; i < 4; ++i) {
					this.pinVerifyDirectCode |= (featureTlv[offset + 2 + i] & 255) << 24 - i * 8;
				}
				break;
			case 7:
				this.pinModifyDirectCode = 0;

				for (int i = 0; i < 4; ++i) {
					this.pinModifyDirectCode |= (featureTlv[offset + 2 + i] & 255) << 24 - i * 8;
				}
				break;
			case 8:
				this.mctControlCode = 0;

				for (int i = 0; i < 4; ++i) {
					this.mctControlCode |= (featureTlv[offset + 2 + i] & 255) << 24 - i * 8;
				}
				break;
			case 32:
				this.paceControlCode = 0;

				for (int i = 0; i < 4; ++i) {
					this.paceControlCode |= (featureTlv[offset + 2 + i] & 255) << 24 - i * 8;
				}
				break;
			default:
				break;
			}
		}

		return (this.pinVerifyDirectCode != -1 || this.pinVerifyStartCode != -1 && this.pinVerifyFinishCode != -1) && (this.pinModifyDirectCode != -1 || this.pinModifyStartCode != -1 && this.pinModifyFinishCode != -1);
	}

	public void checkFirmware() throws SecSignerException {
		String vendorName;
		String iFDType;
		byte[] firmwareVersionBytes;
		try {
			vendorName = new String(this.pcsc.SCardGetAttrib(this.cardHandle, 65792L), StandardCharsets.UTF_8);
			iFDType = new String(this.pcsc.SCardGetAttrib(this.cardHandle, 65793L), StandardCharsets.UTF_8);
			firmwareVersionBytes = this.pcsc.SCardGetAttrib(this.cardHandle, 65794L);
		} catch (ParseException e) {
			Logger.logWarning("SCardGetAttrib failed to get the card reader\'s name and version: " + e.getMessage() + ", rc=" + Long.toHexString((long) e.getErrorOffset()));
			return;
		}

		long version = 0L;
		String firmwareVersion;
		if (null == firmwareVersionBytes) {
			firmwareVersion = "";
		} else {
			StringBuilder sb = new StringBuilder();

			int value;
			for (int i = firmwareVersionBytes.length - 1; i >= 0; --i) {
				if (sb.length() > 0) {
					sb.append('.');
				}

				value = firmwareVersionBytes[i] & 255;
				sb.append(value);
			}

			firmwareVersion = sb.toString();
			if (firmwareVersionBytes.length != 4) {
				Logger.logWarning("Cannot check the card readers firmware version bytes: " + HexUtil.toHex(firmwareVersionBytes));
			} else {
				version = (long) ((firmwareVersionBytes[3] & 255) << 24 | (firmwareVersionBytes[2] & 255) << 16 | (firmwareVersionBytes[1] & 255) << 8 | firmwareVersionBytes[0] & 255);
			}
		}

		Logger.logInfo("Card reader vendor: \'" + vendorName + "\', type: \'" + iFDType + "\', version: " + firmwareVersion + ".");
		if ("Reiner SCT\u0000".equals(vendorName) && (iFDType.startsWith("cyberJack RFID komfort") && version < 33566464L || iFDType.startsWith("cyberJack RFID standard") && version < 16926464L)) {
			throw new SecSignerException("The firmware version " + firmwareVersion + " of this Reiner SCT card reader is too old to handle a D-Trust card 5.x. Please upgrade the card reader\'s" + " firmware using the cyberJack ControlCenter.");
		}
	}

	@Override
	public byte[] transmitSecure(byte[] command, int pinOffset, byte pinFormat, int pinLengthOffset, int pinMeasurementUnitBits, SecretDialog keySpec2) throws SecSignerException {
		if (this.pinVerifyDirectCode == -1 && this.pinVerifyStartCode == -1) {
			throw new SecSignerException("No secure PC/SC PIN entry with this reader.");
		} else {
			int length = command.length;
			byte[] data = new byte[length + 19];
			if (pinMeasurementUnitBits < 1) {
				pinMeasurementUnitBits = 8;
			} else {
				pinMeasurementUnitBits = Math.min(pinMeasurementUnitBits, 15);
			}

			byte lengthSize = 0;
			byte systemUnitByte;
			byte dataFormat;
			if (length == 4) {
				systemUnitByte = 0;
				dataFormat = -126;
			} else {
				pinOffset -= 6;
				byte lengthByteCount;
				if (pinFormat == 2) {
					++pinOffset;
					lengthByteCount = 71;
					lengthSize = 4;
				} else {
					lengthByteCount = (byte) (length - 5);
					lengthSize = 0;
				}

				byte pinFormatByte;
				switch (pinFormat) {
				case 0:
					pinFormatByte = -127;
					break;
				case 1:
					pinFormatByte = -126;
					break;
				case 2:
					pinFormatByte = -127;
					break;
				default:
					throw new SecSignerException("Unknown PC/SC PIN format " + pinFormat);
				}

				dataFormat = (byte) (pinFormatByte | pinOffset << 3);
				systemUnitByte = lengthByteCount;
			}

			data[0] = (byte) this.firstDigitTimeout;
			data[1] = (byte) this.successiveDigitTimeout;
			data[2] = dataFormat;
			data[3] = systemUnitByte;
			data[4] = lengthSize;
			data[5] = (byte) pinMeasurementUnitBits;
			data[6] = 4;
			data[7] = 2;
			data[8] = 1;
			data[9] = 4;
			data[10] = 9;
			data[11] = 0;
			data[12] = data[13] = data[14] = 0;
			data[15] = (byte) (length & 255);
			data[16] = (byte) (length >> 8 & 255);
			data[17] = (byte) (length >> 16 & 255);
			data[18] = (byte) (length >> 24 & 255);
			System.arraycopy(command, 0, data, 19, length);

			byte[] rdrToPcDataBlock;
			try {
				String message;
				if (this.pinVerifyStartCode == -1) {
					message = "-> SCardControl verifyDirectIoctl card=0x" + Long.toHexString(this.cardHandle) + ", controlCode=0x" + Integer.toHexString(this.pinVerifyDirectCode) + ", command="
							+ HexUtil.toHex(data);
					this.addErrorInfo(message);
					if (debugLog) {
						Logger.logInfo(message);
					}

					rdrToPcDataBlock = this.pcsc.SCardControl(this.cardHandle, this.pinVerifyDirectCode, data);
				} else {
					message = "-> SCardControl verifyStartIoctl card=0x" + Long.toHexString(this.cardHandle) + ", controlCode=0x" + Integer.toHexString(this.pinVerifyStartCode) + ", command="
							+ HexUtil.toHex(data);
					this.addErrorInfo(message);
					if (debugLog) {
						Logger.logInfo(message);
					}

					this.pcsc.SCardControl(this.cardHandle, this.pinVerifyStartCode, data);
					if (this.pinGetKeyCode > 0 && keySpec2 != null) {
						keySpec2.startPinEntry();

						// Poll the pressed keys until the reader reports the end of the PIN entry.
						while (true) {
							try {
								Thread.sleep(50L);
							} catch (InterruptedException e) {
								Logger.logWarning("Get key pressed sleep interrupted: " + e.getMessage());
							}

							message = "-> SCardControl getKeyPressedIoctl card=0x" + Long.toHexString(this.cardHandle) + ", controlCode=0x" + Integer.toHexString(this.pinGetKeyCode)
									+ ", command=" + HexUtil.toHex(data);
							this.addErrorInfo(message);
							if (debugLog) {
								Logger.logInfo(message);
							}

							byte[] key = this.pcsc.SCardControl(this.cardHandle, this.pinGetKeyCode, data);
							if (key.length != 1) {
								Logger.logWarning("Wrong answer length for SPE get key pressed.");
								break;
							}

							int codeData = key[0] & 255;
							if (codeData == 43) {
								keySpec2.accept();
							} else if (codeData == 8) {
								keySpec2.cancel();
							} else if (codeData == 10) {
								keySpec2.reset();
							} else if (codeData != 0) {
								break;
							}
						}
					}

					message = "-> SCardControl verifyFinishIoctl card=0x" + Long.toHexString(this.cardHandle) + ", controlCode=0x" + Integer.toHexString(this.pinVerifyFinishCode) + ", command="
							+ HexUtil.toHex(data);
					this.addErrorInfo(message);
					if (debugLog) {
						Logger.logInfo(message);
					}

					rdrToPcDataBlock = this.pcsc.SCardControl(this.cardHandle, this.pinVerifyFinishCode, data);
				}
			} catch (ParseException e) {
				Logger.logException(e);
				throw new SecSignerException("Secure PC/SC PIN entry failed: " + errorMessage(e.getErrorOffset()));
			}

			String rc = "pcsc verify got rdrToPcDataBlock=" + HexUtil.toHex(rdrToPcDataBlock);
			this.addErrorInfo(rc);
			if (debugLog) {
				Logger.logInfo(rc);
			}

			return rdrToPcDataBlock;
		}
	}

	@Override
	public byte[] transmitSecureWithData(byte[] command, int newPinOffset, int repeatAdditionalPinOffset, byte[] additionalData, byte pinFormat, int lengthFieldOffset,
			int pinMeasurementUnitBits) throws SecSignerException {
		if (this.pinModifyDirectCode == -1 && this.pinModifyStartCode == -1) {
			throw new SecSignerException("No secure PC/SC PIN modify with this reader.");
		} else {
			int length = command.length;
			byte[] data = new byte[length + 24];
			int pinLengthFormat = 1;
			if (pinMeasurementUnitBits < 1) {
				pinMeasurementUnitBits = 8;
			}

			int lengthSize;
			int formatByte;
			byte systemUnitByte;
			if (length == 4) {
				lengthSize = 0;
				systemUnitByte = 0;
				formatByte = -126;
				newPinOffset = repeatAdditionalPinOffset = 0;
			} else {
				newPinOffset -= 6;
				repeatAdditionalPinOffset -= 6;
				if (pinFormat == 2) {
					systemUnitByte = 71;
					lengthSize = 4;
					pinLengthFormat = 4;
					if (this.specialPinReader) {
						++repeatAdditionalPinOffset;
					}
				} else {
					systemUnitByte = (byte) ((length - 5) / 2);
					lengthSize = 0;
				}

				switch (pinFormat) {
				case 0:
					formatByte = 1;
					break;
				case 1:
					formatByte = 2;
					break;
				case 2:
					formatByte = -119;
					break;
				default:
					throw new SecSignerException("Unknown PC/SC PIN format " + pinFormat);
				}
			}

			data[0] = (byte) this.firstDigitTimeout;
			data[1] = 10;
			data[2] = (byte) formatByte;
			data[3] = systemUnitByte;
			data[4] = (byte) lengthSize;
			data[5] = (byte) newPinOffset;
			data[6] = (byte) repeatAdditionalPinOffset;
			data[7] = (byte) pinMeasurementUnitBits;
			data[8] = (byte) pinLengthFormat;
			data[9] = 3;
			data[10] = 2;
			data[11] = 3;
			data[12] = 4;
			data[13] = 9;
			data[14] = 0;
			data[15] = 1;
			data[16] = 2;
			data[17] = data[18] = data[19] = 0;
			data[20] = (byte) (length & 255);
			data[21] = (byte) (length >> 8 & 255);
			data[22] = (byte) (length >> 16 & 255);
			data[23] = (byte) (length >> 24 & 255);
			System.arraycopy(command, 0, data, 24, length);

			byte[] rdrToPcDataBlock;
			try {
				String message;
				if (this.pinModifyStartCode == -1) {
					message = "-> SCardControl modifyDirectIoctl card=0x" + Long.toHexString(this.cardHandle) + ", controlCode=0x" + Integer.toHexString(this.pinModifyDirectCode) + ", command="
							+ HexUtil.toHex(data);
					this.addErrorInfo(message);
					if (debugLog) {
						Logger.logInfo(message);
					}

					rdrToPcDataBlock = this.pcsc.SCardControl(this.cardHandle, this.pinModifyDirectCode, data);
				} else {
					message = "-> SCardControl modifyStartIoctl card=0x" + Long.toHexString(this.cardHandle) + ", controlCode=0x" + Integer.toHexString(this.pinModifyStartCode) + ", command="
							+ HexUtil.toHex(data);
					this.addErrorInfo(message);
					if (debugLog) {
						Logger.logInfo(message);
					}

					this.pcsc.SCardControl(this.cardHandle, this.pinModifyStartCode, data);
					message = "-> SCardControl modifyFinishIoctl card=0x" + Long.toHexString(this.cardHandle) + ", controlCode=0x" + Integer.toHexString(this.pinModifyFinishCode) + ", command="
							+ HexUtil.toHex(data);
					this.addErrorInfo(message);
					if (debugLog) {
						Logger.logInfo(message);
					}

					rdrToPcDataBlock = this.pcsc.SCardControl(this.cardHandle, this.pinModifyFinishCode, data);
				}
			} catch (ParseException e) {
				Logger.logException(e);
				throw new SecSignerException("Secure PC/SC PIN modify failed: " + errorMessage(e.getErrorOffset()));
			}

			String rc = "pcsc modify got rdrToPcDataBlock=" + HexUtil.toHex(rdrToPcDataBlock);
			this.addErrorInfo(rc);
			if (debugLog) {
				Logger.logInfo(rc);
			}

			return rdrToPcDataBlock;
		}
	}

	public boolean isPaceGenericMapping() {
		return this.paceGenericMapping;
	}

	public boolean isPaceIntegratedMapping() {
		return this.paceIntegratedMapping;
	}

	public boolean isPaceChipAuth() {
		return this.paceChipAuth;
	}

	private final void readPaceCapabilities() throws SecSignerException {
		byte[] paceCaps = this.executePace(false, new byte[0]);
		if (paceCaps.length != 1) {
			String message = HexUtil.toHex(paceCaps);
			Logger.logError("Result of GetReadersPACECapabilities " + message);
			throw new SecSignerException("Result of GetReadersPACECapabilities has wrong length.");
		} else {
			byte capabilities = paceCaps[0];
			this.paceGenericMapping = (capabilities & 64) > 0;
			this.paceIntegratedMapping = (capabilities & 32) > 0;
			this.paceChipAuth = (capabilities & 16) > 0;
		}
	}

	public PaceResult establishPace(CertificateRequestBuilder selectCvc, PasswordType pwdType, byte[] desiredCurveOID) throws SecSignerException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(pwdType.getCode());
		byte[] selectCvcRequestData = null;
		int selectCvcRequestLength = 0;
		if (null != selectCvc) {
			selectCvcRequestData = selectCvc.buildRequest();
			selectCvcRequestLength = selectCvcRequestData.length;
		}

		data.write(selectCvcRequestLength);
		if (null != selectCvc) {
			data.write(selectCvcRequestData, 0, selectCvcRequestLength);
		}

		byte[] pwd = pwdType.getEncoded();
		int pwdLength = pwd == null ? 0 : pwd.length;
		data.write(pwdLength);
		if (null != pwd) {
			data.write(pwd, 0, pwdLength);
		}

		int desiredCurveOIDLength = desiredCurveOID == null ? 0 : desiredCurveOID.length;
		data.write(desiredCurveOIDLength & 255);
		data.write(desiredCurveOIDLength >> 8);
		if (null != desiredCurveOID) {
			data.write(desiredCurveOID, 0, desiredCurveOIDLength);
		}

		byte[] result = this.executePace(true, data.toByteArray());
		String message = HexUtil.toHex(result);
		int resultLength = result.length;
		if (resultLength < 6) {
			Logger.logError("Wrong result of EstablishPACEChannel " + message);
			return null;
		} else {
			int efCardAccessLength = (result[3] & 255) << 8 | result[2] & 255;
			byte[] efCardAccess = new byte[efCardAccessLength];
			System.arraycopy(result, 4, efCardAccess, 0, efCardAccessLength);
			int offset = 4 + efCardAccessLength;
			int currentCarDecrypted = 0;
			byte[] currentCar = null;
			int newCarDecrypted = 0;
			byte[] newCar = null;
			if (resultLength > offset) {
				currentCarDecrypted = result[offset] & 255;
				if (resultLength < 1 + offset + currentCarDecrypted + 1) {
					Logger.logError("Result of EstablishPACEChannel " + message);
					throw new SecSignerException("Result of EstablishPACEChannel too short.");
				}

				currentCar = new byte[currentCarDecrypted];
				System.arraycopy(result, offset + 1, currentCar, 0, currentCarDecrypted);
				offset += 1 + currentCarDecrypted;
				newCarDecrypted = result[offset] & 255;
				if (resultLength < 1 + offset + newCarDecrypted + 2) {
					Logger.logError("Result of EstablishPACEChannel " + message);
					throw new SecSignerException("Result of EstablishPACEChannel too short.");
				}

				newCar = new byte[newCarDecrypted];
				System.arraycopy(result, offset + 1, newCar, 0, newCarDecrypted);
				offset += 1 + newCarDecrypted;
				int authDataLength = (result[offset + 1] & 255) << 8 | result[offset] & 255;
				++offset;
				if (resultLength != 1 + offset + authDataLength) {
					Logger.logError("Result of EstablishPACEChannel " + message);
					throw new SecSignerException("Result of EstablishPACEChannel has wrong length.");
				}

				byte[] authData = new byte[authDataLength];
				System.arraycopy(result, offset + 1, authData, 0, authDataLength);
				return new PaceResult(authData, efCardAccess, (BlockCipher) null, (BlockCipher) null, currentCar, newCar);
			} else {
				return new PaceResult((byte[]) null, efCardAccess, (BlockCipher) null, (BlockCipher) null, currentCar, newCar);
			}
		}
	}

	public byte[] executePace(boolean establishFlag, byte[] data) throws SecSignerException {
		if (this.paceControlCode == -1) {
			throw new SecSignerException("PACE not supported by this reader.");
		} else {
			byte[] rdrToPcDataBlock;
			int dataLength = data.length;
			ByteArrayOutputStream command = new ByteArrayOutputStream();
			command.write(establishFlag ? 2 : 1);
			command.write(dataLength & 255);
			command.write(dataLength >> 8);
			command.write(data, 0, dataLength);
			byte[] commandData = command.toByteArray();

			try {
				String message = "-> SCardControl executePaceIoctl card=0x" + Long.toHexString(this.cardHandle) + ", controlCode=0x" + Integer.toHexString(this.paceControlCode) + ", command="
						+ HexUtil.toHex(commandData);
				this.addErrorInfo(message);
				if (debugLog) {
					Logger.logInfo(message);
				}

				rdrToPcDataBlock = this.pcsc.SCardControl(this.cardHandle, this.paceControlCode, commandData);
			} catch (ParseException e) {
				Logger.logException(e);
				throw new SecSignerException("PC/SC PACE failed: " + errorMessage(e.getErrorOffset()));
			}

			String message = "PC/SC PACE got rdrToPcDataBlock=" + HexUtil.toHex(rdrToPcDataBlock);
			this.addErrorInfo(message);
			if (debugLog) {
				Logger.logInfo(message);
			}

			int majorErrorCodeInt = (rdrToPcDataBlock[3] & 255) << 24 | (rdrToPcDataBlock[2] & 255) << 16 | (rdrToPcDataBlock[1] & 255) << 8 | rdrToPcDataBlock[0] & 255;
			String error = null;
			switch (majorErrorCodeInt) {
			case -805306367:
				error = "Inconsistent input lengths.";
				break;
			case -805306366:
				error = "Unexpected input data.";
				break;
			case -805306365:
				error = "Unexpected combination of input data.";
				break;
			case -536870911:
				error = "Unextected structure in response data of card.";
				break;
			case -536870910:
				error = "Card does not support an algorithm.";
				break;
			case -536870909:
				error = "Card does not know the PIN ID";
				break;
			case -267386879:
				error = "Communication with card interrupted.";
				break;
			case -267386878:
				error = "No card in field.";
				break;
			case -266338303:
				error = "User canceled.";
				break;
			case -266338302:
				error = "User timeout.";
				break;
			case 0:
				break;
			default:
				int majorCode = majorErrorCodeInt >> 16 & '\uffff';
				String code = Integer.toHexString(majorErrorCodeInt & '\uffff');
				switch (majorCode) {
				case 61440:
					error = "Negative card answer " + code + " to select EF.CardAccess.";
					break;
				case 61441:
					error = "Negative card answer " + code + " to Read Binary.";
					break;
				case 61442:
					error = "Negative card answer " + code + " to MSE: Set AT";
					break;
				case 61443:
					error = "Negative card answer " + code + " to General Authenticate Step 1";
					break;
				case 61444:
					error = "Negative card answer " + code + " to General Authenticate Step 2";
					break;
				case 61445:
					error = "Negative card answer " + code + " to General Authenticate Step 3";
					break;
				case 61446:
					error = "Negative card answer " + code + " to General Authenticate Step 4";
					break;
				default:
					error = "Unknown PACE result code " + Integer.toHexString(majorErrorCodeInt) + " from reader.";
				}
			}

			if (null != error) {
				throw new SecSignerException("PACE error from card reader: " + error);
			} else {
				int respLength = (rdrToPcDataBlock[5] & 255) << 8 | rdrToPcDataBlock[4] & 255;
				if (respLength != rdrToPcDataBlock.length - 6) {
					throw new SecSignerException("PACE result has wrong length: " + message);
				} else {
					byte[] result = new byte[respLength];
					System.arraycopy(rdrToPcDataBlock, 6, result, 0, respLength);
					return result;
				}
			}
		}
	}

	@Override
	public byte[] readAtr() throws SecSignerException {
		try {
			Logger.logInfo("PCSC reset terminal");
			long[] state = new long[1];
			long[] protocol = new long[1];
			byte[] atrIn = this.pcsc.SCardStatus(this.cardHandle, state, protocol);
			String message = "";

			for (byte b : atrIn) {
				message = message + Integer.toHexString(b & 255) + " ";
			}

			Logger.logInfo("PCSC ATR = " + message);
			return atrIn;
		} catch (ParseException e) {
			throw new SecSignerException("Error when reseting smart card" + e.getMessage() + errorMessage(e.getErrorOffset()));
		}
	}

	// Maps the PC/SC error and warning codes to their descriptions.
	protected static String errorMessage(int rc) {
		return rc > -2146435072 && rc < -2146435041 ? errorMessages[rc - -2146435071]
				: (rc > -2146434972 && rc < -2146434966 ? statusMessages[rc - -2146434971] : "unknown PC/SC error code " + Integer.toHexString(rc));
	}

	@Override
	public String getReaderName() {
		String mgrName = "PCSC";
		return null != this.readerName ? mgrName + ": " + this.readerName : mgrName;
	}

	@Override
	public String getCardType() {
		return "unknown";
	}

	private static final String[] errorMessages = new String[] { "An internal consistency check failed.", "The action was cancelled by an SCardCancel request.",
			"The supplied handle was invalid.", "One or more of the supplied parameters could not be properly interpreted.", "Registry startup information is missing or invalid.",
			"Not enough memory available to complete this command.", "An internal consistency timer has expired.",
			"The data buffer to receive returned data is too small for the returned data", "The specified reader name is not recognized.",
			"The user-specified timeout value has expired.", "The smart card cannot be accessed because of other connections outstanding",
			"The operation requires a Smart Card, but no Smart Card is currently in the device", "The specified smart card name is not recognized.",
			"The system could not dispose of the media in the requested manner.",
			"The requested protocols are incompatible with the protocol currently in use with the smart card.",
			"The reader or smart card is not ready to accept commands.", "One or more of the supplied parameters values could not be properly interpreted",
			"The action was cancelled by the system, presumably to log off or shut down.", "An internal communications error has been detected.",
			"An internal error has been detected, but the source is unknown.", "An ATR obtained from the registry is not a valid ATR string.",
			"An attempt was made to end a non-existent transaction.", "The specified reader is not currently available for use.", "Internal flag to force server termination.",
			"The PCI Receive buffer was too small.", "The reader driver does not meet minimal requirements for support.", "The reader driver did not produce a unique reader name.",
			"The smart card does not meet minimal requirements for support.", "The Smart card resource manager is not running.", "The Smart card resource manager has shut down." };
	private static final String[] statusMessages = new String[] { "The reader cannot communicate with the smart card, due to ATR configuration conflicts.", "The smart card is not responding to a reset.",
			"Power has been removed from the smart card, so that further communication is not possible.",
			"The smart card has been reset, so any shared state information is invalid.",
			"The smart card has been removed, so that further communication is not possible." };
}
