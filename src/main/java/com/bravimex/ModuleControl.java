/*
 * Builds request frames for a tag reader module, sends them through one Comm instance and decodes
 * each reply into caller-supplied output arrays, returning true only when the reply echoes the
 * request's command byte with an accepted status. Each Uhf request frame holds SE_SOF at index 0,
 * a length field starting at index 1 (two bytes when long), the command byte, the parameters, an
 * optional two-byte CRC16 over everything from the length field to the last parameter, and SE_EOF.
 * The low bit of flagCrc selects the CRC variant, whose command code is the plain code with bit
 * 0x80 set. Results come back through small arrays rather than return values, and failure paths
 * usually write 0xFF into the error or status array. Some operations span several calls:
 * UhfStartInventory, UhfStartReadDataFromMultiTag and UhfStartGetFilterByIndex only send a start
 * request, and UhfReadInventory, UhfGetDataFromMultiTag and UhfReadFilterByIndex then read further
 * frames without sending anything.
 */
package com.bravimex;

import static com.bravimex.ModuleCommand.Frame.MAX_LEN;
import static com.bravimex.ModuleCommand.Frame.SE_EOF;
import static com.bravimex.ModuleCommand.Frame.SE_SOF;
import static com.bravimex.ModuleCommand.WaitTime.WAITTIME_LONG;
import static com.bravimex.ModuleCommand.WaitTime.WAITTIME_SHORT;

import android.util.Log;

public class ModuleControl {
	/**
	 * Every method sends and receives through this one Comm, and the thread started by
	 * clearBufferLoop runs ClearBufferLoop on the same object, so the link opened by
	 * UhfReaderConnect or UhfUpdataInit serves all later calls.
	 */
	private Comm comm = new Comm();
	Function fun = new Function();
	CRC crc = new CRC();


	/**
	 * Opens the link named by macStr through comm.SetupComPort and, only when that succeeds,
	 * pauses 200 ms before reporting true, so a command issued right after connecting does not go
	 * out the instant the port opens. No frame is exchanged here.
	 */
	public boolean UhfReaderConnect(String macStr, byte[] bStatus,
			byte flagCrc) {
		boolean ret = false;
		if (comm.SetupComPort(macStr)) {

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// An interrupted pause is only printed; the method still reports success.
				e.printStackTrace();
			}
			Log.v("BreakPoint", "true");
			ret = true;
		} else {
			Log.v("BreakPoint", "false");
			ret = false;
		}
		return ret;
	}

	/**
	 * Closes the link that every other method sends through; the result is whatever CloseComPort
	 * reports.
	 */
	public boolean UhfReaderDisconnect() {
		return comm.CloseComPort();
	}

	/**
	 * Sends a parameterless query and returns bit 0 of the first reply data byte in uStatus[0].
	 * Unlike most queries here, the reply status byte must be exactly 0x00, not merely have bit
	 * 0x80 clear.
	 */
	public boolean UhfGetPaStatus(byte[] uStatus, byte flagCrc) {
		boolean ret = false;
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		SeFrame[0] = SE_SOF;

		// The length field counts itself, the command byte, any parameters and the CRC bytes, but
		// not SE_SOF or SE_EOF: 2 without CRC, 4 with it, and the frame sent is always that length
		// plus 2. The CRC input is the length and command bytes only.
		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte) 0x80;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 0x02;
			SeFrame[2] = 0X00;
			SeFrame[3] = SE_EOF;
			selen = 4;
		}

		// Replies use the same layout: ReFrame[2] must echo the command byte just sent, so a reply
		// to a different command is rejected, ReFrame[3] is the status and data starts at
		// ReFrame[4].
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0xFF) == 0x00)) {
					uStatus[0] = (byte) (ReFrame[4] & 1);
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Queries the power setting and copies the single data byte ReFrame[4] to bPower[0]; success
	 * only needs status bit 0x80 clear, so other status bits are tolerated.
	 */
	public boolean UhfGetPower(byte[] bPower, byte flagCrc) {
		boolean ret = false;
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		SeFrame[0] = SE_SOF;

		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte) 0x81;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 0x02;
			SeFrame[2] = 0X01;
			SeFrame[3] = SE_EOF;
			selen = 4;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0x00)) {
					bPower[0] = ReFrame[4];
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Sends bOption and bPower as two parameter bytes, which raises the length field by 2 over a
	 * bare query (4 plain, 6 with CRC, CRC over four bytes); the reply yields only the success
	 * flag.
	 */
	public boolean UhfSetPower(byte bOption, byte bPower, byte flagCrc) {
		boolean ret = false;
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		SeFrame[0] = SE_SOF;

		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x06;
			SeFrame[2] = (byte) 0x82;
			SeFrame[3] = bOption;
			SeFrame[4] = bPower;
			byte[] CrcInput = { SeFrame[1], SeFrame[2], SeFrame[3], SeFrame[4] };
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[5] = CrcOutput[0];
			SeFrame[6] = CrcOutput[1];
			SeFrame[7] = SE_EOF;
			selen = 8;
		} else {
			SeFrame[1] = 0x04;
			SeFrame[2] = 0X02;
			SeFrame[3] = bOption;
			SeFrame[4] = bPower;
			SeFrame[5] = SE_EOF;
			selen = 6;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0x00)) {
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Copies seven consecutive reply bytes starting at ReFrame[4] into the output arrays; bBaseFre
	 * receives two of them, ReFrame[6] then ReFrame[7], so it needs at least two elements and the
	 * others at least one.
	 */
	public boolean UhfGetFrequency(byte[] bFreMode, byte[] bFreBase,
			byte[] bBaseFre, byte[] bChannNum, byte[] bChannSpc,
			byte[] bFreHop, byte flagCrc) {
		boolean ret = false;
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		SeFrame[0] = SE_SOF;

		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte) 0x85;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 0x02;
			SeFrame[2] = 0X05;
			SeFrame[3] = SE_EOF;
			selen = 4;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0x00)) {
					bFreMode[0] = ReFrame[4];
					bFreBase[0] = ReFrame[5];
					bBaseFre[0] = ReFrame[6];
					bBaseFre[1] = ReFrame[7];
					bChannNum[0] = ReFrame[8];
					bChannSpc[0] = ReFrame[9];
					bFreHop[0] = ReFrame[10];
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Mirrors UhfGetFrequency: the same seven values, bBaseFre contributing two bytes, sit at
	 * SeFrame[3..9] in the order UhfGetFrequency reads them back.
	 */
	public boolean UhfSetFrequency(byte bFreMode, byte bFreBase,
			byte[] bBaseFre, byte bChannNum, byte bChannSpc, byte bFreHop,
			byte flagCrc) {
		boolean ret = false;
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		SeFrame[0] = SE_SOF;

		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x0B;
			SeFrame[2] = (byte) 0x86;
			SeFrame[3] = bFreMode;
			SeFrame[4] = bFreBase;
			SeFrame[5] = bBaseFre[0];
			SeFrame[6] = bBaseFre[1];
			SeFrame[7] = bChannNum;
			SeFrame[8] = bChannSpc;
			SeFrame[9] = bFreHop;

			// With CRC the length field is 0x0B: 9 bytes from the length field through bFreHop
			// plus 2 CRC bytes, so the CRC input is SeFrame[1..9], the CRC lands at 10 and 11 and
			// SE_EOF at 12.
			byte[] CrcInput = new byte[9];
			for (int i = 0; i < 9; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[10] = CrcOutput[0];
			SeFrame[11] = CrcOutput[1];
			SeFrame[12] = SE_EOF;
			selen = 13;
		} else {
			SeFrame[1] = 0x09;
			SeFrame[2] = 0X06;
			SeFrame[3] = bFreMode;
			SeFrame[4] = bFreBase;
			SeFrame[5] = bBaseFre[0];
			SeFrame[6] = bBaseFre[1];
			SeFrame[7] = bChannNum;
			SeFrame[8] = bChannSpc;
			SeFrame[9] = bFreHop;
			SeFrame[10] = SE_EOF;
			selen = 11;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0x00)) {
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Copies 12 reply bytes, ReFrame[4..15], into bUid, which must hold at least 12 elements; the
	 * status must be exactly 0x00.
	 */
	public boolean UhfGetReaderUID(byte[] bUid, byte flagCrc) {
		boolean ret = false;
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		SeFrame[0] = SE_SOF;

		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte) 0x8a;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 0x02;
			SeFrame[2] = 0X0A;
			SeFrame[3] = SE_EOF;
			selen = 4;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0xFF) == 0x00)) {
					for (int i = 0; i < 12; i++)
						bUid[i] = ReFrame[i + 4];
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * flagAnti of exactly 0x01 selects the command that carries initQ as a parameter, any other
	 * value the parameterless one. The reply only acknowledges the start; UII frames are collected
	 * afterwards by calling UhfReadInventory, which accepts either command code.
	 */
	public boolean UhfStartInventory(byte flagAnti, byte initQ, byte flagCrc) {
		boolean ret = false;
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		SeFrame[0] = SE_SOF;

		if (flagAnti == 0x01) {
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = 0x05;
				SeFrame[2] = (byte) 0x91;
				SeFrame[3] = initQ;
				byte[] CrcInput = { SeFrame[1], SeFrame[2], SeFrame[3] };
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[4] = CrcOutput[0];
				SeFrame[5] = CrcOutput[1];
				SeFrame[6] = SE_EOF;
				selen = 7;
			} else {
				SeFrame[1] = 0x03;
				SeFrame[2] = 0X11;
				SeFrame[3] = initQ;
				SeFrame[4] = SE_EOF;
				selen = 5;
			}
		} else {
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = 0x04;
				SeFrame[2] = (byte) 0x90;
				byte[] CrcInput = { SeFrame[1], SeFrame[2] };
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[3] = CrcOutput[0];
				SeFrame[4] = CrcOutput[1];
				SeFrame[5] = SE_EOF;
				selen = 6;
			} else {
				SeFrame[1] = 0x02;
				SeFrame[2] = 0X10;
				SeFrame[3] = SE_EOF;
				selen = 4;
			}
		}

		if (comm.SendCommand(SeFrame, selen)) {
			// Waits 50 ms after sending before it starts receiving the acknowledgement.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT)) {
				// Success needs bit 0x80 clear and bit 0x01 set in the status byte, so a status of
				// 0x00, accepted by most other commands, counts as failure here.
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0x00)
						&& ((ReFrame[3] & 0x01) == 0x01)) {
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Sends nothing: it takes the next reply frame and accepts it when the low five bits of the
	 * command byte are 0x10 or 0x11, which covers both codes UhfStartInventory can send in either
	 * CRC mode (0x90 & 0x1F is 0x10). Bits 0x80 and 0x01 of the status must both be clear.
	 */
	public boolean UhfReadInventory(byte[] bLenUii, byte[] bUii) {
		boolean ret = true;
		int dataLen[] = new int[1];
		byte ReFrame[] = new byte[1024];

		if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT)) {
			if (((ReFrame[2] & 0x1F) == 0x10)
					|| ((ReFrame[2] & 0x1F) == 0x11)) {
				if ((ReFrame[3] & 0x81) == 0x00) {
					// The UII length comes from the first UII byte b as ((b >> 3) + 1) * 2. For b
					// = 0x30 that is (6 + 1) * 2 = 14, so ReFrame[4..17] is copied including that
					// first byte; bUii needs room for up to 64 bytes, the result for b = 0xFF.
					byte len = (byte) (((((ReFrame[4] & 0xFF) >> 3) + 1) * 2));
					bLenUii[0] = len;
					for (int i = 0; i < len; i++) {
						bUii[i] = ReFrame[i + 4];
					}
				} else
					ret = false;
			} else
				ret = false;
		} else
			ret = false;
		return ret;
	}

	/**
	 * Tries up to five rounds. Each round sends the frame once without checking, waits 10 ms,
	 * sends it again and only then reads a reply; a reply echoing the command with status bit 0x80
	 * clear ends the loop with true.
	 */
	public boolean UhfStopOperation(byte flagCrc) {
		boolean ret = false;
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		SeFrame[0] = SE_SOF;

		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte) 0x92;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 0x02;
			SeFrame[2] = 0X12;
			SeFrame[3] = SE_EOF;
			selen = 4;
		}

		for (int i = 0; i < 5; i++) {
			comm.SendCommand(SeFrame, selen);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if (comm.SendCommand(SeFrame, selen)) {
				if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT)) {
					if ((ReFrame[2] == SeFrame[2])
							&& ((ReFrame[3] & 0x80) == 0x00)) {
						ret = true;
						break;
					}
				}
			}
			// After a failed round the static, and therefore shared, Comm.FifoBuffer is emptied
			// and given 200 ms before the next round; its count is printed before the clear and
			// after the pause, so the console shows how much arrived meanwhile.
			int cnt = Comm.FifoBuffer.count();
			System.out.println("Count of cnt is " + cnt);
			Comm.FifoBuffer.clear();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			cnt = Comm.FifoBuffer.count();
			System.out.println("Count of cnt is " + cnt);
		}

		return ret;
	}

	/**
	 * Reads bCnt words from bank bBank of the tag whose UII is given and returns bCnt * 2 bytes in
	 * bReadData. bErrorCode[0] is 0xFF on success and on transport or framing failures; only a
	 * reply whose status has bits 0x80 and 0x01 both set supplies a tag error code from
	 * ReFrame[4].
	 */
	public boolean UhfReadDataByEPC(byte[] bAccessPwd, byte bBank, byte[] bPtr,
			byte bCnt, byte[] bUii, byte[] bReadData, byte[] bErrorCode,
			byte flagCrc) {
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		// Same first-byte rule as UhfReadInventory: bUii[0] decides how many bytes of bUii are
		// sent, so bUii must carry that whole length.
		byte bLenUii = (byte) ((((bUii[0] & 0xFF) >> 3) + 1) * 2);

		// A word count of zero is refused before anything is sent.
		if (bCnt == 0) {
			bErrorCode[0] = (byte) 0xFF;
			return false;
		}

		SeFrame[0] = SE_SOF;

		// Fixed prefix: four access password bytes at 3..6, bank at 7, first pointer byte at 8.
		// Everything after shifts by one when bPtr[0] has bit 0x80 set, because bPtr[1] then
		// follows as a second pointer byte.
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];

		if ((bPtr[0] & 0x80) == 0x00) {
			SeFrame[9] = bCnt;
			for (int i = 0; i < bLenUii; i++)
				SeFrame[i + 10] = bUii[i];

			// The length field is bLenUii + 9 plain or bLenUii + 11 with CRC. Example with a
			// 14-byte UII and one-byte pointer: length 25, CRC over SeFrame[1..23], CRC bytes at
			// 24 and 25, SE_EOF at 26, 27 bytes sent.
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (bLenUii + 11);
				SeFrame[2] = (byte) 0x93;
				byte[] CrcInput = new byte[bLenUii + 9];
				for (int i = 0; i < bLenUii + 9; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[bLenUii + 10] = CrcOutput[0];
				SeFrame[bLenUii + 11] = CrcOutput[1];
				SeFrame[bLenUii + 12] = SE_EOF;
				selen = bLenUii + 13;
			} else {
				SeFrame[1] = (byte) (bLenUii + 9);
				SeFrame[2] = 0X13;
				SeFrame[bLenUii + 10] = SE_EOF;
				selen = bLenUii + 11;
			}

		} else {
			// Two-byte pointer: the count moves to index 10 and the UII to 11, so every length and
			// index is one larger than in the branch above.
			SeFrame[9] = bPtr[1];
			SeFrame[10] = bCnt;
			for (int i = 0; i < bLenUii; i++)
				SeFrame[i + 11] = bUii[i];

			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (bLenUii + 12);
				SeFrame[2] = (byte) 0x93;
				byte[] CrcInput = new byte[bLenUii + 10];
				for (int i = 0; i < bLenUii + 10; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[bLenUii + 11] = CrcOutput[0];
				SeFrame[bLenUii + 12] = CrcOutput[1];
				SeFrame[bLenUii + 13] = SE_EOF;
				selen = bLenUii + 14;
			} else {
				SeFrame[1] = (byte) (bLenUii + 10);
				SeFrame[2] = 0X13;
				SeFrame[bLenUii + 11] = SE_EOF;
				selen = bLenUii + 12;
			}

		}

		if (comm.SendCommand(SeFrame, selen)) {

			// Tag access replies are awaited with WAITTIME_LONG, the configuration queries with
			// WAITTIME_SHORT.
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) {

				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0x00)) {
					bErrorCode[0] = (byte) 0xFF;
					// Copies bCnt * 2 bytes from ReFrame[4] regardless of the reply's own length
					// field; bReadData must be at least that long.
					for (int j = 0; j < bCnt * 2; j++)
						bReadData[j] = ReFrame[j + 4];
					return true;
				} else {
					// Bits 0x80 and 0x01 both set mark a tag-reported error whose code is
					// ReFrame[4]; any other mismatch, including a reply to a different command,
					// yields 0xFF.
					if ((ReFrame[2] == SeFrame[2])
							&& ((ReFrame[3] & 0x81) == 0x81)) {
						bErrorCode[0] = ReFrame[4];
						return false;
					} else {
						bErrorCode[0] = (byte) 0xFF;
						return false;
					}
				}
			} else {
				bErrorCode[0] = (byte) 0xFF;
				return false;
			}

		} else {
			bErrorCode[0] = (byte) 0xFF;
			return false;
		}
	}

	/**
	 * Writes bCnt words from bWriteData to the tag chosen by UII. Unlike the read, a zero count is
	 * not refused and simply sends no data bytes; the data goes before the UII in the frame.
	 */
	public boolean UhfWriteDataByEPC(byte[] bAccessPwd, byte bBank,
			byte[] bPtr, byte bCnt, byte[] bUii, byte[] bWriteData,
			byte[] bErrorCode, byte flagCrc) {
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		byte bLenUii = (byte) ((((bUii[0] & 0xFF) >> 3) + 1) * 2);

		SeFrame[0] = SE_SOF;

		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];
		if ((bPtr[0] & 0x80) == 0x00) {
			SeFrame[9] = bCnt;
			// Example with a one-byte pointer, no CRC, bCnt 2 and a 12-byte UII: data at
			// SeFrame[10..13], UII at 14..25, length 12 + 9 + 4 = 25, SE_EOF at 26, 27 bytes sent.
			for (int i = 0; i < bCnt * 2; i++)
				SeFrame[i + 10] = bWriteData[i];
			for (int i = 0; i < bLenUii; i++)
				SeFrame[i + 10 + bCnt * 2] = bUii[i];

			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (bLenUii + 11 + bCnt * 2);
				SeFrame[2] = (byte) 0x94;
				byte[] CrcInput = new byte[bLenUii + 9 + bCnt * 2];
				for (int i = 0; i < bLenUii + 9 + bCnt * 2; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[bLenUii + 10 + bCnt * 2] = CrcOutput[0];
				SeFrame[bLenUii + 11 + bCnt * 2] = CrcOutput[1];
				SeFrame[bLenUii + 12 + bCnt * 2] = SE_EOF;
				selen = bLenUii + 13 + bCnt * 2;
			} else {
				SeFrame[1] = (byte) (bLenUii + 9 + bCnt * 2);
				SeFrame[2] = 0X14;
				SeFrame[bLenUii + 10 + bCnt * 2] = SE_EOF;
				selen = bLenUii + 11 + bCnt * 2;
			}
		} else {
			SeFrame[9] = bPtr[1];
			SeFrame[10] = bCnt;
			// Two-byte pointer: data starts at 11 instead of 10 and every later offset grows by
			// one.
			for (int i = 0; i < bCnt * 2; i++)
				SeFrame[i + 11] = bWriteData[i];
			for (int i = 0; i < bLenUii; i++)
				SeFrame[i + 11 + bCnt * 2] = bUii[i];

			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (bLenUii + 12 + bCnt * 2);
				SeFrame[2] = (byte) 0x94;
				byte[] CrcInput = new byte[bLenUii + 10 + bCnt * 2];
				for (int i = 0; i < bLenUii + 10 + bCnt * 2; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[bLenUii + 11 + bCnt * 2] = CrcOutput[0];
				SeFrame[bLenUii + 12 + bCnt * 2] = CrcOutput[1];
				SeFrame[bLenUii + 13 + bCnt * 2] = SE_EOF;
				selen = bLenUii + 14 + bCnt * 2;
			} else {
				SeFrame[1] = (byte) (bLenUii + 10 + bCnt * 2);
				SeFrame[2] = 0X14;
				SeFrame[bLenUii + 11 + bCnt * 2] = SE_EOF;
				selen = bLenUii + 12 + bCnt * 2;
			}

		}

		if (comm.SendCommand(SeFrame, selen)) {

			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) {

				// Only the success flag and error code come back; no reply data is copied.
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0x00)) {
					bErrorCode[0] = (byte) 0xFF;
					return true;
				} else {
					if ((ReFrame[2] == SeFrame[2])
							&& ((ReFrame[3] & 0x81) == 0x81)) {
						bErrorCode[0] = ReFrame[4];
						return false;
					} else {
						bErrorCode[0] = (byte) 0xFF;
						return false;
					}
				}
			} else {
				bErrorCode[0] = (byte) 0xFF;
				return false;
			}

		} else {
			bErrorCode[0] = (byte) 0xFF;
			return false;
		}
	}

	/**
	 * Same frame layout as UhfReadDataByEPC with its own command code; bCnt is not checked for
	 * zero and the reply gives only success or an error code.
	 */
	public boolean UhfEraseDataByEPC(byte[] bAccessPwd, byte bBank,
			byte[] bPtr, byte bCnt, byte[] bUii, byte[] bErrorCode, byte flagCrc) {
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		byte bLenUii = (byte) ((((bUii[0] & 0xFF) >> 3) + 1) * 2);

		SeFrame[0] = SE_SOF;
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];
		if ((bPtr[0] & 0x80) == 0x00) {
			SeFrame[9] = bCnt;
			for (int i = 0; i < bLenUii; i++)
				SeFrame[i + 10] = bUii[i];

			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (bLenUii + 11);
				SeFrame[2] = (byte) 0x95;
				byte[] CrcInput = new byte[bLenUii + 9];
				for (int i = 0; i < bLenUii + 9; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[bLenUii + 10] = CrcOutput[0];
				SeFrame[bLenUii + 11] = CrcOutput[1];
				SeFrame[bLenUii + 12] = SE_EOF;
				selen = bLenUii + 13;
			} else {
				SeFrame[1] = (byte) (bLenUii + 9);
				SeFrame[2] = 0X15;
				SeFrame[bLenUii + 10] = SE_EOF;
				selen = bLenUii + 11;
			}
		} else {
			SeFrame[9] = bPtr[1];
			SeFrame[10] = bCnt;
			for (int i = 0; i < bLenUii; i++)
				SeFrame[i + 11] = bUii[i];
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (bLenUii + 12);
				SeFrame[2] = (byte) 0x95;
				byte[] CrcInput = new byte[bLenUii + 10];
				for (int i = 0; i < bLenUii + 10; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[bLenUii + 11] = CrcOutput[0];
				SeFrame[bLenUii + 12] = CrcOutput[1];
				SeFrame[bLenUii + 13] = SE_EOF;
				selen = bLenUii + 14;
			} else {
				SeFrame[1] = (byte) (bLenUii + 10);
				SeFrame[2] = 0X15;
				SeFrame[bLenUii + 11] = SE_EOF;
				selen = bLenUii + 12;
			}

		}

		if (comm.SendCommand(SeFrame, selen)) {

			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0x00)) {
					bErrorCode[0] = (byte) 0xFF;
					return true;
				} else {
					if ((ReFrame[2] == SeFrame[2])
							&& ((ReFrame[3] & 0x81) == 0x81)) {
						bErrorCode[0] = ReFrame[4];
						return false;
					} else {
						bErrorCode[0] = (byte) 0xFF;
						return false;
					}
				}
			} else {
				bErrorCode[0] = (byte) 0xFF;
				return false;
			}

		} else {
			bErrorCode[0] = (byte) 0xFF;
			return false;
		}
	}

	/**
	 * The three bLockData bytes take the place of bank, pointer and count, so the UII always
	 * starts at index 10 and lengths match the one-byte-pointer read: bLenUii + 9 plain, bLenUii +
	 * 11 with CRC.
	 */
	public boolean UhfLockMemByEPC(byte[] bAccessPwd, byte[] bLockData,
			byte[] bUii, byte[] bErrorCode, byte flagCrc) {
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		byte bLenUii = (byte) ((((bUii[0] & 0xFF) >> 3) + 1) * 2);

		SeFrame[0] = SE_SOF;

		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];

		SeFrame[7] = bLockData[0];
		SeFrame[8] = bLockData[1];
		SeFrame[9] = bLockData[2];

		for (int i = 0; i < bLenUii; i++)
			SeFrame[i + 10] = bUii[i];

		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = (byte) (bLenUii + 11);
			SeFrame[2] = (byte) 0x96;
			byte[] CrcInput = new byte[bLenUii + 9];
			for (int i = 0; i < bLenUii + 9; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[bLenUii + 10] = CrcOutput[0];
			SeFrame[bLenUii + 11] = CrcOutput[1];
			SeFrame[bLenUii + 12] = SE_EOF;
			selen = bLenUii + 13;
		} else {
			SeFrame[1] = (byte) (bLenUii + 9);
			SeFrame[2] = 0X16;
			SeFrame[bLenUii + 10] = SE_EOF;
			selen = bLenUii + 11;
		}

		if (comm.SendCommand(SeFrame, selen)) {

			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0x00)) {
					bErrorCode[0] = (byte) 0xFF;
					return true;
				}
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x81) == 0x81)) {
					bErrorCode[0] = ReFrame[4];
					return false;
				}
				bErrorCode[0] = (byte) 0xFF;
				return false;

			} else {
				bErrorCode[0] = (byte) 0xFF;
				return false;
			}

		} else {
			bErrorCode[0] = (byte) 0xFF;
			return false;
		}
	}

	/**
	 * Only the four kill password bytes precede the UII, which starts at index 7; the length is
	 * bLenUii + 6 plain or + 8 with CRC. For a 14-byte UII with CRC: CRC over SeFrame[1..20], CRC
	 * at 21 and 22, SE_EOF at 23, 24 bytes sent.
	 */
	public boolean UhfKillTagByEPC(byte[] bKillPwd, byte[] bUii,
			byte[] bErrorCode, byte flagCrc) {
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		// Kept as an int here while the other by-UII methods narrow it to a byte; both give the
		// same value because the formula never exceeds 64.
		int bLenUii = (((bUii[0] & 0xFF) >> 3) + 1) * 2;

		SeFrame[0] = SE_SOF;

		SeFrame[3] = bKillPwd[0];
		SeFrame[4] = bKillPwd[1];
		SeFrame[5] = bKillPwd[2];
		SeFrame[6] = bKillPwd[3];

		for (int i = 0; i < bLenUii; i++)
			SeFrame[i + 7] = bUii[i];

		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = (byte) (bLenUii + 8);
			SeFrame[2] = (byte) 0x97;
			byte[] CrcInput = new byte[bLenUii + 6];
			for (int i = 0; i < bLenUii + 6; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[bLenUii + 7] = CrcOutput[0];
			SeFrame[bLenUii + 8] = CrcOutput[1];
			SeFrame[bLenUii + 9] = SE_EOF;
			selen = bLenUii + 10;
		} else {
			SeFrame[1] = (byte) (bLenUii + 6);
			SeFrame[2] = 0X17;
			SeFrame[bLenUii + 7] = SE_EOF;
			selen = bLenUii + 8;
		}

		if (comm.SendCommand(SeFrame, selen)) {

			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0x00)) {
					bErrorCode[0] = (byte) 0xFF;
					return true;
				}
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x81) == 0x81)) {
					bErrorCode[0] = ReFrame[4];
					return false;
				}

				bErrorCode[0] = (byte) 0xFF;
				return false;
			} else {
				bErrorCode[0] = (byte) 0xFF;
				return false;
			}

		} else {
			bErrorCode[0] = (byte) 0xFF;
			return false;
		}
	}

	/**
	 * Copies six reply bytes, ReFrame[4..9], to bSerial and the next three, ReFrame[10..12], to
	 * bVersion; bSerial needs six elements and bVersion three.
	 */
	public boolean UhfGetVersion(byte[] bSerial, byte[] bVersion, byte flagCrc) {
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		SeFrame[0] = SE_SOF;

		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte) 0X87;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 0x02;
			SeFrame[2] = 0X07;
			SeFrame[3] = SE_EOF;
			selen = 4;
		}
		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0x00)) {
					for (int i = 0; i < 6; i++)
						bSerial[i] = ReFrame[i + 4];

					bVersion[0] = ReFrame[10];
					bVersion[1] = ReFrame[11];
					bVersion[2] = ReFrame[12];

					return true;
				} else
					return false;
			} else
				return false;
		} else
			return false;
	}

	/**
	 * Sends the request and decodes one UII from the reply itself, with no later reads. The status
	 * must equal 0x00 exactly, and the UII length follows the same first-byte rule as
	 * UhfReadInventory.
	 */
	public boolean UhfInventorySingleTag(byte[] bLenUii, byte[] bUii, byte flagCrc) {
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		SeFrame[0] = SE_SOF;

		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte) 0X98;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 0x02;
			SeFrame[2] = 0X18;
			SeFrame[3] = SE_EOF;
			selen = 4;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT)) {
				if ((ReFrame[2] == SeFrame[2]) && ((ReFrame[3] == 0x00))) {
					byte len = (byte) (((((ReFrame[4] & 0xFF) >> 3) + 1) * 2));
					bLenUii[0] = len;
					for (int i = 0; i < len; i++) {
						bUii[i] = ReFrame[i + 4];
					}
					return true;
				} else
					return false;
			} else
				return false;
		} else
			return false;
	}

	/**
	 * Reads words from whichever tag answers, without sending a UII. The reply carries bCnt * 2
	 * data bytes from ReFrame[4] followed by that tag's UII, whose length comes from its first
	 * byte at ReFrame[bCnt * 2 + 4].
	 */
	public boolean UhfReadDataFromSingleTag(byte[] bAccessPwd, byte bBank,
			byte[] bPtr, byte bCnt, byte[] bReadData, byte[] bUii,
			byte[] bLenUii, byte[] bErrorCode, byte flagCrc) {
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		if (bCnt == 0) {
			bErrorCode[0] = (byte) 0xFF;
			return false;
		}

		SeFrame[0] = SE_SOF;

		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];

		if ((bPtr[0] & 0x80) == 0x00) {
			SeFrame[9] = bCnt;

			// Lengths are fixed because no UII is sent: 0x09 plain, 0x0B with CRC over
			// SeFrame[1..9], and one more in the two-byte pointer branch below.
			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = 0x0B;
				SeFrame[2] = (byte) 0xA0;
				byte[] CrcInput = new byte[9];
				for (int i = 0; i < 9; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[10] = CrcOutput[0];
				SeFrame[11] = CrcOutput[1];
				SeFrame[12] = SE_EOF;
				selen = 13;
			} else {
				SeFrame[1] = 0x09;
				SeFrame[2] = 0X20;
				SeFrame[10] = SE_EOF;
				selen = 11;
			}

		} else {
			SeFrame[9] = bPtr[1];
			SeFrame[10] = bCnt;

			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = 0x0C;
				SeFrame[2] = (byte) 0xA0;
				byte[] CrcInput = new byte[10];
				for (int i = 0; i < 10; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[11] = CrcOutput[0];
				SeFrame[12] = CrcOutput[1];
				SeFrame[13] = SE_EOF;
				selen = 14;
			} else {
				SeFrame[1] = 0x0A;
				SeFrame[2] = 0X20;
				SeFrame[11] = SE_EOF;
				selen = 12;
			}

		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0x00)) {
					bErrorCode[0] = (byte) 0xFF;

					for (int j = 0; j < bCnt * 2; j++)
						bReadData[j] = ReFrame[j + 4];

					// Example: bCnt 4 puts the UII at ReFrame[12]; if that byte is 0x30 the UII is
					// 14 bytes, ReFrame[12..25].
					byte len = (byte) (((((ReFrame[bCnt * 2 + 4] & 0xFF) >> 3) + 1) * 2));

					bLenUii[0] = len;
					for (int j = 0; j < len; j++)
						bUii[j] = ReFrame[bCnt * 2 + 4 + j];

					return true;

				} else {
					if ((ReFrame[2] == SeFrame[2])
							&& ((ReFrame[3] & 0x81) == 0x81)) {
						bErrorCode[0] = ReFrame[4];
						return false;
					} else {
						bErrorCode[0] = (byte) 0xFF;
						return false;
					}
				}
			} else {
				bErrorCode[0] = (byte) 0xFF;
				return false;
			}
		} else {
			bErrorCode[0] = (byte) 0xFF;
			return false;
		}
	}

	/**
	 * Writes to whichever tag answers. The frame carries no UII, so lengths are bCnt * 2 + 9 plain
	 * or + 11 with CRC, plus one for a two-byte pointer.
	 */
	public boolean UhfWriteDataToSingleTag(byte[] bAccessPwd, byte bBank,
			byte[] bPtr, byte bCnt, byte[] bWriteData, byte[] bUii,
			byte[] bLenUii, byte[] bErrorCode, byte flagCrc) {
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		SeFrame[0] = SE_SOF;

		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];
		if ((bPtr[0] & 0x80) == 0x00) {
			SeFrame[9] = bCnt;
			for (int i = 0; i < bCnt * 2; i++)
				SeFrame[i + 10] = bWriteData[i];

			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (bCnt * 2 + 11);
				SeFrame[2] = (byte) 0xA1;
				byte[] CrcInput = new byte[bCnt * 2 + 9];
				for (int i = 0; i < bCnt * 2 + 9; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[bCnt * 2 + 10] = CrcOutput[0];
				SeFrame[bCnt * 2 + 11] = CrcOutput[1];
				SeFrame[bCnt * 2 + 12] = SE_EOF;
				selen = bCnt * 2 + 13;
			} else {
				SeFrame[1] = (byte) (bCnt * 2 + 9);
				SeFrame[2] = 0X21;
				SeFrame[bCnt * 2 + 10] = SE_EOF;
				selen = bCnt * 2 + 11;
			}
		} else {
			SeFrame[9] = bPtr[1];
			SeFrame[10] = bCnt;
			for (int i = 0; i < bCnt * 2; i++)
				SeFrame[i + 11] = bWriteData[i];

			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (bCnt * 2 + 12);
				SeFrame[2] = (byte) 0xA1;
				byte[] CrcInput = new byte[bCnt * 2 + 10];
				for (int i = 0; i < bCnt * 2 + 10; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[bCnt * 2 + 11] = CrcOutput[0];
				SeFrame[bCnt * 2 + 12] = CrcOutput[1];
				SeFrame[bCnt * 2 + 13] = SE_EOF;
				selen = bCnt * 2 + 14;
			} else {
				SeFrame[1] = (byte) (bCnt * 2 + 10);
				SeFrame[2] = 0X21;
				SeFrame[bCnt * 2 + 11] = SE_EOF;
				selen = bCnt * 2 + 12;
			}
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0x00)) {
					bErrorCode[0] = (byte) 0xFF;

					// The returned UII length comes from the reply's length field, not from the
					// UII's first byte: subtract the length byte, command and status, plus the two
					// CRC bytes in CRC mode. ReFrame[1] = 17 with CRC gives 12 bytes from
					// ReFrame[4].
					if ((flagCrc & 0x01) == 1) {
						byte len = (byte) (ReFrame[1] - 5);
						bLenUii[0] = len;
						// When bUii is too short the method returns false, with bLenUii[0] and
						// bErrorCode[0] already set.
						if (!fits(bUii, 0, len))
							return false;
						for (int j = 0; j < len; j++)
							bUii[j] = ReFrame[j + 4];

					} else {
						byte len = (byte) (ReFrame[1] - 3);
						bLenUii[0] = len;
						if (!fits(bUii, 0, len))
							return false;
						for (int j = 0; j < len; j++)
							bUii[j] = ReFrame[j + 4];

					}
					return true;

				} else {
					if ((ReFrame[2] == SeFrame[2])
							&& ((ReFrame[3] & 0x81) == 0x81)) {
						bErrorCode[0] = ReFrame[4];
						return false;
					} else {
						bErrorCode[0] = (byte) 0xFF;
						return false;
					}
				}
			} else {
				bErrorCode[0] = (byte) 0xFF;
				return false;
			}
		} else {
			bErrorCode[0] = (byte) 0xFF;
			return false;
		}
	}

	/**
	 * Block-writes bCnt words to the tag chosen by UII and reports through bStatus (0 on success,
	 * else 0x81, 0x82 or 0x80), bWriteLen (words the reply reports as written, 0 when none is
	 * known), bErrorCode and RuUii, which on every path starts as a copy of the first bLenUii
	 * bytes of bUii.
	 */
	public boolean UhfBlockWriteDataByEPC(byte[] bAccessPwd, byte bBank,
			byte[] bPtr, byte bCnt, byte[] bUii, byte[] bWriteData,
			byte[] bErrorCode, byte[] bStatus, byte[] bWriteLen, byte[] RuUii,
			byte flagCrc) {
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		byte bLenUii = (byte) ((((bUii[0] & 0xFF) >> 3) + 1) * 2);

		SeFrame[0] = SE_SOF;

		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];

		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];

		if ((bPtr[0] & 0x80) == 0x00) {
			SeFrame[9] = bCnt;

			// Frame layout matches UhfWriteDataByEPC, data before UII; only the command code
			// differs.
			for (int i = 0; i < bCnt * 2; i++)
				SeFrame[i + 10] = bWriteData[i];
			for (int i = 0; i < bLenUii; i++)
				SeFrame[i + 10 + bCnt * 2] = bUii[i];

			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (bCnt * 2 + 11 + bLenUii);
				SeFrame[2] = (byte) 0x99;
				byte[] CrcInput = new byte[bCnt * 2 + 9 + bLenUii];
				for (int i = 0; i < bCnt * 2 + 9 + bLenUii; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[bCnt * 2 + 10 + bLenUii] = CrcOutput[0];
				SeFrame[bCnt * 2 + 11 + bLenUii] = CrcOutput[1];
				SeFrame[bCnt * 2 + 12 + bLenUii] = SE_EOF;
				selen = bCnt * 2 + 13 + bLenUii;
			} else {
				SeFrame[1] = (byte) (bCnt * 2 + 9 + bLenUii);
				SeFrame[2] = 0X19;
				SeFrame[bCnt * 2 + 10 + bLenUii] = SE_EOF;
				selen = bCnt * 2 + 11 + bLenUii;
			}

		} else {
			SeFrame[9] = bPtr[1];
			SeFrame[10] = bCnt;

			for (int i = 0; i < bCnt * 2; i++)
				SeFrame[i + 11] = bWriteData[i];
			for (int i = 0; i < bLenUii; i++)
				SeFrame[i + 11 + bCnt * 2] = bUii[i];

			if ((flagCrc & 0x01) == 1) {
				SeFrame[1] = (byte) (bCnt * 2 + 12 + bLenUii);
				SeFrame[2] = (byte) 0x99;
				byte[] CrcInput = new byte[bCnt * 2 + 10 + bLenUii];
				for (int i = 0; i < bCnt * 2 + 10 + bLenUii; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[bCnt * 2 + 11 + bLenUii] = CrcOutput[0];
				SeFrame[bCnt * 2 + 12 + bLenUii] = CrcOutput[1];
				SeFrame[bCnt * 2 + 13 + bLenUii] = SE_EOF;
				selen = bCnt * 2 + 14 + bLenUii;
			} else {
				SeFrame[1] = (byte) (bCnt * 2 + 10 + bLenUii);
				SeFrame[2] = 0X19;
				SeFrame[bCnt * 2 + 11 + bLenUii] = SE_EOF;
				selen = bCnt * 2 + 12 + bLenUii;
			}
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) {
				if ((ReFrame[2] == SeFrame[2])
						&& ((ReFrame[3] & 0x80) == 0x00)) {
					bErrorCode[0] = (byte) 0xFF;
					bWriteLen[0] = 0;
					bStatus[0] = 0;

					for (int j = 0; j < bLenUii; j++)
						RuUii[j] = bUii[j];

					// writing into the EPC bank also updates the returned UII
					if ((bBank & 0x03) == 0x01) {
						// EPC word n maps to RuUii[(n - 1) * 2], so a write starting at word 0
						// drops its first two data bytes and copies the rest to the start of
						// RuUii, while a one-word write at word 2 fills RuUii[2..3].
						if (bPtr[0] == 0x00) {
							for (int j = 0; j < bCnt * 2 - 2; j++)
								RuUii[j] = bWriteData[j + 2];
						} else {
							for (int j = 0; j < bCnt * 2; j++)
								RuUii[(bPtr[0] - 1) * 2 + j] = bWriteData[j];
						}
					}
					return true;
				} else {
					if ((ReFrame[2] == SeFrame[2])
							&& ((ReFrame[3] & 0x81) == 0x81)) {
						bErrorCode[0] = ReFrame[4];
						// For a tag error ReFrame[5] gives the number of words written, and only
						// that many words are mirrored into RuUii; each copy is guarded by fits,
						// so an oversize count leaves RuUii as the plain copy of bUii.
						bWriteLen[0] = ReFrame[5];
						bStatus[0] = (byte) 0x81;

						for (int j = 0; j < bLenUii; j++)
							RuUii[j] = bUii[j];
						if ((bBank & 0x03) == 0x01) {
							if (ReFrame[5] != 0) {
								if (bPtr[0] == 0x00) {
									if (fits(bWriteData, 2, ReFrame[5] * 2 - 2)
											&& fits(RuUii, 0, ReFrame[5] * 2 - 2))
										for (int j = 0; j < ReFrame[5] * 2 - 2; j++)
											RuUii[j] = bWriteData[j + 2];
								} else {
									if (fits(bWriteData, 0, ReFrame[5] * 2)
											&& fits(RuUii, (bPtr[0] - 1) * 2, ReFrame[5] * 2))
										for (int j = 0; j < ReFrame[5] * 2; j++)
											RuUii[(bPtr[0] - 1) * 2 + j] = bWriteData[j];
								}
							}
						}
						return false;
					}
					// Status exactly 0x82 is handled like the tag-error case but with no error
					// code; the written-word count is still read from ReFrame[5].
					if ((ReFrame[2] == SeFrame[2])
							&& ((ReFrame[3] & 0xFF) == 0x82)) {
						bErrorCode[0] = (byte) 0xFF;
						bWriteLen[0] = ReFrame[5];
						bStatus[0] = (byte) 0x82;

						for (int j = 0; j < bLenUii; j++)
							RuUii[j] = bUii[j];
						if ((bBank & 0x03) == 0x01) {
							if (ReFrame[5] != 0) {
								if (bPtr[0] == 0x00) {
									if (fits(bWriteData, 2, ReFrame[5] * 2 - 2)
											&& fits(RuUii, 0, ReFrame[5] * 2 - 2))
										for (int j = 0; j < ReFrame[5] * 2 - 2; j++)
											RuUii[j] = bWriteData[j + 2];
								} else {
									if (fits(bWriteData, 0, ReFrame[5] * 2)
											&& fits(RuUii, (bPtr[0] - 1) * 2, ReFrame[5] * 2))
										for (int j = 0; j < ReFrame[5] * 2; j++)
											RuUii[(bPtr[0] - 1) * 2 + j] = bWriteData[j];
								}
							}
						}
						return false;
					}
					// Any other reply, like the receive and send failures below, reports status
					// 0x80 with zero words written.
					bErrorCode[0] = (byte) 0xFF;
					bWriteLen[0] = 0;
					bStatus[0] = (byte) 0x80;
					for (int j = 0; j < bLenUii; j++)
						RuUii[j] = bUii[j];
					return false;
				}
			} else {
				bErrorCode[0] = (byte) 0xFF;
				bWriteLen[0] = 0;
				bStatus[0] = (byte) 0x80;
				for (int j = 0; j < bLenUii; j++)
					RuUii[j] = bUii[j];
				return false;
			}
		} else {
			bErrorCode[0] = (byte) 0xFF;
			bWriteLen[0] = 0;
			bStatus[0] = (byte) 0x80;
			for (int j = 0; j < bLenUii; j++)
				RuUii[j] = bUii[j];
			return false;
		}
	}

	/**
	 * Uses the same command codes as UhfReadDataByEPC but sends a word count of 0, which
	 * UhfReadDataByEPC refuses locally; here the reply states its data length as a 16-bit
	 * big-endian value, also returned raw in bDataLen[0..1].
	 */
	public boolean UhfReadMaxDataByEPC(byte[] bAccessPwd, byte bBank, byte[] bPtr,
									byte[] bUii,byte[] bDataLen, byte[] bReadData,
		                            byte[] bErrorCode, byte flagCrc)
    {
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		
		byte bLenUii = (byte) ((((bUii[0] & 0xFF) >> 3) + 1) * 2);

		
		SeFrame[0] = SE_SOF;
		
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];
		
		if ((bPtr[0] & 0x80) == 0x00)
		{
			SeFrame[9] = 0x00;
			for (int i = 0; i < bLenUii; i++)	SeFrame[i+10] = bUii[i];
			
			if((flagCrc & 0x01) == 1)
			{
				SeFrame[1] = (byte)(0x0B + bLenUii);
				SeFrame[2] = (byte)0x93;
				byte[] CrcInput = new byte[9 + bLenUii];
				for (int i = 0; i < 9 + bLenUii; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[10 + bLenUii] = CrcOutput[0];
				SeFrame[11+bLenUii] = CrcOutput[1];
				SeFrame[12+bLenUii] = SE_EOF;
				selen = 13+bLenUii;
			}
			else
			{
				SeFrame[1] = (byte)(0x09 + bLenUii);
				SeFrame[2] = 0x13;
				SeFrame[10+bLenUii] = SE_EOF;
				selen = 11+bLenUii;
			}
			
		}
		else
		{
			SeFrame[9] = bPtr[1];
			SeFrame[10] = 0x00;
			for (int i = 0; i < bLenUii; i++)	SeFrame[i+11] = bUii[i];
			
			if((flagCrc & 0x01) == 1)
			{
				SeFrame[1] = (byte)(0x0C + bLenUii);
				SeFrame[2] = (byte)0x93;
				byte[] CrcInput = new byte[10 + bLenUii];
				for (int i = 0; i < 10 + bLenUii; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[11+bLenUii] = CrcOutput[0];
				SeFrame[12+bLenUii] = CrcOutput[1];
				SeFrame[13+bLenUii] = SE_EOF;
				selen = 14+bLenUii;
			}
			else
			{
				SeFrame[1] = (byte)(0x0A + bLenUii);
				SeFrame[2] = 0x13;
				SeFrame[11+bLenUii] = SE_EOF;
				selen = 12+bLenUii;
			}
			
		}
		
		if (comm.SendCommand(SeFrame, selen))
	    {   
	    	if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) 
		    {
	    		int EBV_flg;
	    		
	    		// Bit 0x80 in the reply's first length byte means the length takes two bytes, so
	    		// EBV_flg shifts every later reply index by one.
	    		if((ReFrame[1] & 0x80) == 0x80)	EBV_flg = 1;
				else							EBV_flg = 0;
	    		
		        if((ReFrame[2+EBV_flg] == SeFrame[2]) && ((ReFrame[3+EBV_flg]&0x80) == 0x00))
                {
	                bErrorCode[0] = (byte)0xFF;
	                // Example: length bytes 0x01 and 0x10 give 272 bytes copied from ReFrame[6 +
	                // EBV_flg]. Both the reply buffer and bReadData are checked with fits first,
	                // so a length past either one returns false with bErrorCode[0] already 0xFF.
	                int iData_len = ((ReFrame[4+EBV_flg] & 0xFF) << 8) + (ReFrame[5+EBV_flg] & 0xFF);
	                bDataLen[0] = ReFrame[4+EBV_flg];
	                bDataLen[1] = ReFrame[5+EBV_flg];
	                if (!fits(ReFrame, 6+EBV_flg, iData_len) || !fits(bReadData, 0, iData_len))
	                	return false;
	                for(int j=0;j<iData_len;j++)    bReadData[j]=ReFrame[j+6+EBV_flg];
	                
	                return true;
                }
                else
                {
                    if((ReFrame[2+EBV_flg] == SeFrame[2]) && ((ReFrame[3+EBV_flg] & 0x81) == 0x81))
                    {
                        bErrorCode[0] = ReFrame[4+EBV_flg];
                        return false;
                    }
                    else
                    {
                        bErrorCode[0] = (byte)0xFF;
                        return false;
                    }
                }
	        }
		    else
		    {
                bErrorCode[0] = (byte)0xFF;
                return false;
		    }
		      
		}
	    else
	    {  
	        bErrorCode[0] = (byte)0xFF;
            return false;
	    }
    }

	/**
	 * Combines the request of UhfReadDataFromSingleTag, with a word count of 0, and the reply
	 * parsing of UhfReadMaxDataByEPC; the answering tag's UII follows the variable-length data.
	 */
	public boolean UhfReadMaxDataFromSingleTag(byte[] bAccessPwd, byte bBank, byte[] bPtr,
			                                byte[] bDataLen, byte[] bReadData,
				                            byte[] bUii,byte[] bLenUii, byte[] bErrorCode, byte flagCrc)
	 {
		int selen = 0;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		
		SeFrame[0] = SE_SOF;
		
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];
		
		if ((bPtr[0] & 0x80) == 0x00)
		{
			SeFrame[9] = 0x00;
			
			if((flagCrc & 0x01) == 1)
			{
				SeFrame[1] = 0x0B;
				SeFrame[2] = (byte)0xA0;
				byte[] CrcInput = new byte[9];
				for (int i = 0; i < 9; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[10] = CrcOutput[0];
				SeFrame[11] = CrcOutput[1];
				SeFrame[12] = SE_EOF;
				selen = 13;
			}
			else
			{
				SeFrame[1] = 0x09;
				SeFrame[2] = 0x20;
				SeFrame[10] = SE_EOF;
				selen = 11;
			}
			
		}
		else
		{
			SeFrame[9] = bPtr[1];
			SeFrame[10] = 0x00;
			
			if((flagCrc & 0x01) == 1)
			{
				SeFrame[1] = 0x0C;
				SeFrame[2] = (byte)0xA0;
				byte[] CrcInput = new byte[10];
				for (int i = 0; i < 10; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
				SeFrame[11] = CrcOutput[0];
				SeFrame[12] = CrcOutput[1];
				SeFrame[13] = SE_EOF;
				selen = 14;
			}
			else
			{
				SeFrame[1] = 0x0A;
				SeFrame[2] = 0x20;
				SeFrame[11] = SE_EOF;
				selen = 12;
			}
			
		}
		if (comm.SendCommand(SeFrame, selen))
	    {   
	    	if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) 
		    {
	    		int EBV_flg;
	    		
	    		if((ReFrame[1] & 0x80) == 0x80)	EBV_flg = 1;
				else							EBV_flg = 0;
	    		
		        if((ReFrame[2+EBV_flg] == SeFrame[2]) && ((ReFrame[3+EBV_flg]&0x80) == 0x00))
                {
	                bErrorCode[0] = (byte)0xFF;
	                int iData_len = ((ReFrame[4+EBV_flg] & 0xFF) << 8) + (ReFrame[5+EBV_flg] & 0xFF);
	                bDataLen[0] = ReFrame[4+EBV_flg];
	                bDataLen[1] = ReFrame[5+EBV_flg];
	                if (!fits(ReFrame, 6+EBV_flg, iData_len) || !fits(bReadData, 0, iData_len)
	                		|| !fits(ReFrame, iData_len+6+EBV_flg, 1))
	                	return false;
	                for(int j=0;j<iData_len;j++)    bReadData[j]=ReFrame[j+6+EBV_flg];

	                // The UII's first byte sits right after the data; with EBV_flg 0 and 272 data
	                // bytes that is ReFrame[278].
	                byte len = (byte)((((ReFrame[iData_len+6+EBV_flg] & 0xFF) >> 3) + 1) * 2);

	                bLenUii[0] =  len;
					if (!fits(ReFrame, iData_len+6+EBV_flg, len) || !fits(bUii, 0, len))
						return false;
					for (int j=0;j<len;j++)	bUii[j] = ReFrame[iData_len+6+j+EBV_flg];
	                
	                return true;
                }
                else
                {
                    if((ReFrame[2+EBV_flg] == SeFrame[2]) && ((ReFrame[3+EBV_flg] & 0x81) == 0x81))
                    {
                        bErrorCode[0] = ReFrame[4+EBV_flg];
                        return false;
                    }
                    else
                    {
                        bErrorCode[0] = (byte)0xFF;
                        return false;
                    }
                }
	        }
		    else
		    {
                bErrorCode[0] = (byte)0xFF;
                return false;
		    }
	     
		}
	    else
	    {
	        bErrorCode[0] = (byte)0xFF;
            return false;
		}
				
	}

	/**
	 * Erases on whichever tag answers and, on success, copies that tag's UII from ReFrame[4] into
	 * bUii, which must hold up to 64 bytes; unlike the read variants, the UII length is not
	 * returned.
	 */
	public boolean UhfEraseDataFromSingleTag(byte[] bAccessPwd, byte bBank, byte[] bPtr,
										byte bCnt,byte[] bUii, byte[] bErrorCode, byte flagCrc)
	{
		int selen;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		
        SeFrame[0] = SE_SOF;
        
        SeFrame[3] = bAccessPwd[0];
        SeFrame[4] = bAccessPwd[1];
        SeFrame[5] = bAccessPwd[2];
        SeFrame[6] = bAccessPwd[3];
        SeFrame[7] = bBank;
        SeFrame[8] = bPtr[0];
        if ((bPtr[0] & 0x80) == 0x00)
        {
        	SeFrame[9] = bCnt;
        	
        	if((flagCrc & 0x01) == 1)
        	{
        		SeFrame[1] = 0x0B;
        		SeFrame[2] = (byte)0xA2;
        		byte[] CrcInput = new byte[9];
				for (int i = 0; i < 9; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
        		SeFrame[10] = CrcOutput[0];
        		SeFrame[11] = CrcOutput[1];
        		SeFrame[12] = SE_EOF;
        		selen = 13;
        	}
        	else
        	{
        		SeFrame[1] = 0x09;
        		SeFrame[2] = 0x22;
        		SeFrame[10] = SE_EOF;
        		selen = 11;
        	}

        }
        else
        {
        	SeFrame[9] = bPtr[1];
            SeFrame[10] = bCnt;
            
            if((flagCrc & 0x01) == 1)
        	{
        		SeFrame[1] = 0x0C;
        		SeFrame[2] = (byte)0xA2;
        		byte[] CrcInput = new byte[10];
				for (int i = 0; i < 10; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
        		SeFrame[11] = CrcOutput[0];
        		SeFrame[12] = CrcOutput[1];
        		SeFrame[13] = SE_EOF;
        		selen = 14;
        	}
        	else
        	{
        		SeFrame[1] = 0x0A;
        		SeFrame[2] = 0x22;
        		SeFrame[11] = SE_EOF;
        		selen = 12;
        	}
            
        }

        if (comm.SendCommand(SeFrame, selen))
        {
        	if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) 
        	{
        		byte Ebv_flg;
        		// The flag is derived from the request's own length field (selen - 2); selen is at
        		// most 14 here, so it stays 0 and the reply indices are the fixed ones.
        		if((selen-2)>0x7F)	Ebv_flg = 1;
    			else				Ebv_flg = 0;
        		
                if ((ReFrame[2] == SeFrame[Ebv_flg+2]) && ((ReFrame[3+Ebv_flg] & 0x80) == 0x00))
                {
                   byte len = (byte)((((ReFrame[4+Ebv_flg] & 0xFF) >> 3) + 1) * 2);
                    for (int j = 0; j < len; j++)	bUii[j] = ReFrame[4+j+Ebv_flg];
                    bErrorCode[0] = (byte)0xFF;
                    return true;
                }
                else
                	if ((ReFrame[2] == SeFrame[Ebv_flg+2]) && ((ReFrame[3+Ebv_flg] & 0x81) == 0x81))
                    {
                        bErrorCode[0] = ReFrame[4+Ebv_flg];
                        return false;
                    }
                    else
                    {
                        bErrorCode[0] = (byte)0xFF;
                        return false;
                    }
            }
            else
            {
                bErrorCode[0] = (byte)0xFF;
                return false;
            }

        }
        else
        {
            bErrorCode[0] = (byte)0xFF;
            return false;
        }
	}

	 /**
	  * Like UhfLockMemByEPC without a UII: three lock bytes after the password give a fixed length
	  * of 0x09, or 0x0B with CRC, and the answering tag's UII comes back in bUii on success.
	  */
	 public boolean UhfLockMemFromSingleTag(byte[] bAccessPwd, byte[] bLockData, byte[] bUii,
		                            byte[] bErrorCode, byte flagCrc)
	 {
		int selen;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		
		SeFrame[0] = SE_SOF;
        
        SeFrame[3] = bAccessPwd[0];
        SeFrame[4] = bAccessPwd[1];
        SeFrame[5] = bAccessPwd[2];
        SeFrame[6] = bAccessPwd[3];
        SeFrame[7] = bLockData[0];
        SeFrame[8] = bLockData[1];
        SeFrame[9] = bLockData[2];
        
        if((flagCrc & 0x01) == 1)
    	{
    		SeFrame[1] = 0x0B;
    		SeFrame[2] = (byte)0xA3;
    		byte[] CrcInput = new byte[9];
			for (int i = 0; i < 9; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
    		SeFrame[10] = CrcOutput[0];
    		SeFrame[11] = CrcOutput[1];
    		SeFrame[12] = SE_EOF;
    		selen = 13;
    	}
    	else
    	{
    		SeFrame[1] = 0x09;
    		SeFrame[2] = 0x23;
    		SeFrame[10] = SE_EOF;
    		selen = 11;
    	}
        
        if(comm.SendCommand(SeFrame, selen))
        {
        	// Same request-length rule as in UhfEraseDataFromSingleTag; selen is 11 or 13, so the
        	// flag is 0.
        	byte Ebv_flg;
    		if((selen-2)>0x7F)	Ebv_flg = 1;
			else				Ebv_flg = 0;
        	
	        if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) 
	        {
	            if ((ReFrame[2] == SeFrame[2+Ebv_flg]) && ((ReFrame[3+Ebv_flg] & 0x80) == 0x00))
	            {
	                byte bLenUii = (byte)((((ReFrame[4+Ebv_flg] & 0xFF) >> 3) + 1) * 2);
	                for (int j = 0; j < bLenUii; j++)   bUii[j] = ReFrame[4+j+Ebv_flg];
	                bErrorCode[0] = (byte)0xFF;
	                return true;
	            }
	            else
	            {
	                if ((ReFrame[2] == SeFrame[2+Ebv_flg]) && ((ReFrame[3+Ebv_flg] & 0x81) == 0x81))
	                {
	                    bErrorCode[0] = ReFrame[4+Ebv_flg];
	                    return false;
	                }
	                else
	                {
	                    bErrorCode[0] = (byte)0xFF;
	                    return false;
	                }
	            }

	        }
	        else
	        {
	            bErrorCode[0] = (byte)0xFF;
	            return false;
	        }                 
         }
         else
         {
             bErrorCode[0] = (byte)0xFF;
             return false;
         }	
	}

	 /**
	  * Sends only the kill password (length 0x06, or 0x08 with CRC over SeFrame[1..6]) and, on
	  * success, copies the answering tag's UII into bUii.
	  */
	 public boolean UhfKillSingleTag(byte[] bKillPwd,byte[] bUii, byte[] bErrorCode, byte flagCrc)
	 {
		int selen;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		
		SeFrame[0] = SE_SOF;
        
        SeFrame[3] = bKillPwd[0];
        SeFrame[4] = bKillPwd[1];
        SeFrame[5] = bKillPwd[2];
        SeFrame[6] = bKillPwd[3];
        
        if((flagCrc & 0x01) == 1)
    	{
    		SeFrame[1] = 0x08;
    		SeFrame[2] = (byte)0xA4;
    		byte[] CrcInput = new byte[6];
			for (int i = 0; i < 6; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
    		SeFrame[7] = CrcOutput[0];
    		SeFrame[8] = CrcOutput[1];
    		SeFrame[9] = SE_EOF;
    		selen = 10;
    	}
    	else
    	{
    		SeFrame[1] = 0x06;
    		SeFrame[2] = 0x24;
    		SeFrame[7] = SE_EOF;
    		selen = 8;
    	}
        
        if(comm.SendCommand(SeFrame, selen))
        {
        	// selen is 8 or 10 here, so Ebv_flg is 0.
        	byte Ebv_flg;
    		if((selen-2)>0x7F)	Ebv_flg = 1;
			else				Ebv_flg = 0;
        	
	       
	        if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) 
	        {
	            if ((ReFrame[2] == SeFrame[2+Ebv_flg]) && ((ReFrame[3+Ebv_flg] & 0x80) == 0x00))
	            {
	                byte bLenUii = (byte)((((ReFrame[4+Ebv_flg] & 0xFF) >> 3) + 1) * 2);
	                for (int j = 0; j < bLenUii; j++)   bUii[j] = ReFrame[4+j+Ebv_flg];
	                bErrorCode[0] = (byte)0xFF;
	                return true;
	            }
	            else
	            {
	                if ((ReFrame[2] == SeFrame[2+Ebv_flg]) && ((ReFrame[3+Ebv_flg] & 0x81) == 0x81))
	                {
	                    bErrorCode[0] = ReFrame[4+Ebv_flg];
	                    return false;
	                }
	                else
	                {
	                    bErrorCode[0] = (byte)0xFF;
	                    return false;
	                }
	            }

	        }
	        else
	        {
	            bErrorCode[0] = (byte)0xFF;
	            return false;
	        }                 
         }
         else
         {
             bErrorCode[0] = (byte)0xFF;
             return false;
         }
	}

	/**
	 * Block write to whichever tag answers, with the same bStatus and bWriteLen codes as
	 * UhfBlockWriteDataByEPC; the answering tag's UII comes back in bUii.
	 */
	public boolean UhfBlockWriteDataToSingleTag(byte[] bAccessPwd, byte bBank, byte[] bPtr,
											byte bCnt,byte[] bWriteData, byte[] bUii, 
											byte[] bLenUii, byte[] bStatus, byte[] bErrorCode,
											byte[] bWriteLen, byte flagCrc)
	{
		int selen;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		
		SeFrame[0] = SE_SOF;
	        
        SeFrame[3] = bAccessPwd[0];
        SeFrame[4] = bAccessPwd[1];
        SeFrame[5] = bAccessPwd[2];
        SeFrame[6] = bAccessPwd[3];
        SeFrame[7] = bBank;
        SeFrame[8] = bPtr[0];
        if ((bPtr[0] & 0x80) == 0x00)
        {
        	SeFrame[9] = bCnt;
            for (int i = 0; i < 2 * bCnt; i++) SeFrame[10 + i] = bWriteData[i];
            
            if((flagCrc & 0x01) == 1)
        	{
        		SeFrame[1] = (byte)(bCnt * 2 + 11);
        		SeFrame[2] = (byte)0xA5;
        		byte[] CrcInput = new byte[bCnt * 2 + 9];
				for (int i = 0; i < bCnt * 2 + 9; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
        		SeFrame[10 + bCnt * 2] = CrcOutput[0];
        		SeFrame[11+bCnt*2] = CrcOutput[1];
        		SeFrame[12+bCnt*2] = SE_EOF;
        		selen = 13 + bCnt * 2;
        	}
        	else
        	{
        		SeFrame[1] = (byte)(bCnt * 2 + 9);
        		SeFrame[2] = 0x25;
        		SeFrame[10 + bCnt * 2] = SE_EOF;
        		selen = 11 + bCnt * 2;
        	}
            
        }
        else
        {
        	SeFrame[9] = bPtr[1];
            SeFrame[10] = bCnt;
            for (int i = 0; i < 2 * bCnt; i++) SeFrame[11 + i] = bWriteData[i];
            
            if((flagCrc & 0x01) == 1)
        	{
        		SeFrame[1] = (byte)(bCnt * 2 + 12);
        		SeFrame[2] = (byte)0xA5;
        		byte[] CrcInput = new byte[bCnt * 2 + 10];
				for (int i = 0; i < bCnt * 2 + 10; i++) {
					CrcInput[i] = SeFrame[i + 1];
				}
				byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
        		SeFrame[11 + bCnt*2] = CrcOutput[0];
        		SeFrame[12+bCnt*2] = CrcOutput[1];
        		SeFrame[13+bCnt*2] = SE_EOF;
        		selen = 14 + bCnt * 2;
        	}
        	else
        	{
        		SeFrame[1] = (byte)(bCnt * 2 + 10);
        		SeFrame[2] = 0x25;
        		SeFrame[11 + bCnt * 2] = SE_EOF;
        		selen = 12 + bCnt * 2;
        	}
        }
        
        if (comm.SendCommand(SeFrame, selen)) 
        {
            if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) 
            {
                if ((ReFrame[2] == SeFrame[2]) && ((ReFrame[3] & 0x80) == 0x00))
                {
                	bErrorCode[0] = (byte)0xFF;
                	bStatus[0] = 0;
                	bWriteLen[0] = 0;
                             
                	// On success the UII length comes from the reply length field, as in
                	// UhfWriteDataToSingleTag: ReFrame[1] - 5 with CRC, - 3 without.
                	if ((flagCrc & 0x01) == 1) 
                    {
                        byte bLen = (byte)(ReFrame[1] - 5);
                        bLenUii[0] = bLen;
                        if (!fits(bUii, 0, bLen)) return false;
                        for (int j = 0; j < bLen; j++) bUii[j] = ReFrame[j + 4];
                    }
                    else
                    {
                    	byte bLen = (byte)(ReFrame[1] - 3);
                    	if (!fits(bUii, 0, bLen)) return false;
                        bLenUii[0] = bLen;
                        for (int j = 0; j < bLen; j++) bUii[j] = ReFrame[j + 4]; 
                    }

                   return true;
                }
                else if ((ReFrame[2] == SeFrame[2]) && (ReFrame[3] & 0xFF) == 0x81)
                {
                    // Status exactly 0x81: error code at ReFrame[4], words written at ReFrame[5],
                    // and the UII from ReFrame[6] with its length taken from that byte.
                    bErrorCode[0] = ReFrame[4];
                    bStatus[0] = (byte)0x81;
                    bWriteLen[0] = ReFrame[5];
                    byte bLen = (byte)((((ReFrame[6] & 0xFF) >> 3) + 1) * 2);
                    for (int j = 0; j < bLen; j++) bUii[j] = ReFrame[j + 6];
                             
                    return false;
                }
                else if ((ReFrame[2] == SeFrame[2]) && (ReFrame[3] & 0xFF) == 0x82)
                {
                    // Status exactly 0x82: no error code, words written at ReFrame[4] and the UII
                    // starting at ReFrame[5].
                    bErrorCode[0] = (byte)0xFF;
                    bStatus[0] = (byte)0x82;
                    bWriteLen[0] = ReFrame[4];
                    byte bLen = (byte)((((ReFrame[5] & 0xFF) >> 3) + 1) * 2);
                    for (int j = 0; j < bLen; j++) bUii[j] = ReFrame[j + 5];
                             
                    return false;
                }
                else
                {
                    bErrorCode[0] = (byte)0xFF;
                    bStatus[0] = (byte)0x80;
                    bWriteLen[0] = 0;
                    return false;
                }
            }
            else
            {
                bErrorCode[0] = (byte)0xFF;
                bWriteLen[0] = 0;
                return false;
            }
        }
        else
        {
            bErrorCode[0] = (byte)0xFF;
            bWriteLen[0] = 0;
            return false;
        }
	}

	/**
	 * Success only acknowledges the start, and needs status exactly 0x01; each tag's data is then
	 * collected with UhfGetDataFromMultiTag.
	 */
	public boolean UhfStartReadDataFromMultiTag(byte[] bAccessPwd, byte bBank, byte[] bPtr,
										byte bCnt,byte bOption, byte[] bPayLoad, byte flagCrc)
	{
		int selen;
		// PayLoadLen counts the option byte plus the payload bytes sent: 3 when bit 0 of bOption
		// is clear (two payload bytes), 6 when it is set, with bPtr2_flg adding one more later.
		byte PayLoadLen = 3;
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		
		byte bPtr1_flg = 0;
		byte bPtr2_flg = 0;
		
		SeFrame[0] = SE_SOF;
		
		SeFrame[3] = bAccessPwd[0];
		SeFrame[4] = bAccessPwd[1];
		SeFrame[5] = bAccessPwd[2];
		SeFrame[6] = bAccessPwd[3];
		SeFrame[7] = bBank;
		SeFrame[8] = bPtr[0];
		// bPtr1_flg is 1 for a two-byte pointer and shifts count, option and payload one place
		// right.
		if((bPtr[0] & 0x80) == 0x80)	bPtr1_flg = 1;
		if(bPtr1_flg == 1)	SeFrame[9] = bPtr[1];
		
		SeFrame[9+bPtr1_flg] = bCnt;
		SeFrame[10+bPtr1_flg] = bOption;
		if((bOption & 0x01) == 0x00)
		{
			SeFrame[11+bPtr1_flg] = bPayLoad[0];
			SeFrame[12+bPtr1_flg] = bPayLoad[1];
		}
		else
		{
			PayLoadLen = 6;
			SeFrame[11+bPtr1_flg] = bPayLoad[0];
			SeFrame[12+bPtr1_flg] = bPayLoad[1];
			
			// With bit 0 set, the top bit of bPayLoad[1] makes bPtr2_flg 1, and bPayLoad[4] and
			// bPayLoad[5] then fill indices 15 and 16 (plus bPtr1_flg). Otherwise the second store
			// rewrites index 15 with bPayLoad[4] again, so five payload bytes go out.
			if((SeFrame[12+bPtr1_flg] & 0x80) == 0x80)	bPtr2_flg = 1;
			SeFrame[13+bPtr1_flg] = bPayLoad[2];
			SeFrame[14+bPtr1_flg] = bPayLoad[3];
			
			SeFrame[15+bPtr1_flg] = bPayLoad[4];
			SeFrame[15+bPtr1_flg+bPtr2_flg] = bPayLoad[4+bPtr2_flg];
		}
		
		if((flagCrc & 0x01) == 1)
		{
			SeFrame[1] = (byte)(11 + PayLoadLen + bPtr1_flg + bPtr2_flg);
			SeFrame[2] = (byte)0xA6;
			byte[] CrcInput = new byte[9 + PayLoadLen + bPtr1_flg + bPtr2_flg];
			for (int i = 0; i < 9 + PayLoadLen + bPtr1_flg + bPtr2_flg ; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[10 + PayLoadLen + bPtr1_flg + bPtr2_flg] = CrcOutput[0];
			SeFrame[11+PayLoadLen+ bPtr1_flg + bPtr2_flg] = CrcOutput[1];
			SeFrame[12+PayLoadLen+ bPtr1_flg + bPtr2_flg] = SE_EOF;
			selen = 13+PayLoadLen+ bPtr1_flg + bPtr2_flg;
		}
		else
		{
			// Example, plain frame, one-byte pointer, bit 0 clear: length 9 + 3 = 12 covering
			// SeFrame[1..12], SE_EOF at 13, 14 bytes sent.
			SeFrame[1] = (byte)(9 + PayLoadLen + bPtr1_flg + bPtr2_flg);
			SeFrame[2] = 0x26;
			SeFrame[10 + PayLoadLen + bPtr1_flg + bPtr2_flg] = SE_EOF;
			selen = 11 + PayLoadLen + bPtr1_flg + bPtr2_flg;
		}
		
		if (comm.SendCommand(SeFrame, selen)) 
        {
            if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT)) 
            {
                if ((ReFrame[2] == SeFrame[2]) && ((ReFrame[3] & 0xFF) == 0x01))
                    return true;
                else
                    return false;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
		
	}
	
	/**
	 * Sends nothing; it decodes one reply frame received after UhfStartReadDataFromMultiTag,
	 * accepting a command byte whose low seven bits are 0x26, so either CRC mode.
	 */
	public boolean UhfGetDataFromMultiTag(byte[] bStatus, byte[] bfDataLen, byte[] bfReadData,
										byte[] bsDataLen, byte[] bsReadData, byte[] bUii, byte[] bLenUii)
	{
		byte EBV_flg = 0;
		int bData1_Len;
		int bData2_Len;
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		
		
        if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT)) 
        {
            // A two-byte reply length, flagged by bit 0x80 of ReFrame[1], shifts every later index
            // by EBV_flg.
            if ((ReFrame[1] & 0x80) == 0x80)	EBV_flg = 1;
            if((ReFrame[2+EBV_flg] & 0x7F) == 0x26)
            {
            	// Status 0x00 carries one data block and 0x01 two; each block is a 16-bit
            	// big-endian length followed by that many bytes, and the UII follows the last
            	// block.
            	if (((ReFrame[3+EBV_flg]&0xFF) == 0x00) || ((ReFrame[3+EBV_flg]&0xFF) == 0x01))
                {
					bStatus[0] = ReFrame[3+EBV_flg];
					byte preData1_len;
					if(EBV_flg == 1)	preData1_len = (byte)(((ReFrame[1]&0x7F)<<7) + ReFrame[2]);
					else				preData1_len = ReFrame[1];
					bData1_Len = ((ReFrame[4+EBV_flg] & 0xFF) << 8) + (ReFrame[5+EBV_flg] & 0xFF);
                    bfDataLen[0] = (byte)(bData1_Len>>8);
                    bfDataLen[1] = (byte)bData1_Len;
                    if (!fits(bfReadData, 0, bData1_Len)) return false;
                    for (int i = 0; i < bData1_Len; i++) bfReadData[i] = ReFrame[6+i+EBV_flg];
                    
                    if ((ReFrame[3+EBV_flg] & 0xFF) == 0x01)
                    {
                        if (!fits(ReFrame, 6 + bData1_Len+EBV_flg, 2)) return false;
                        bData2_Len = ((ReFrame[6 + bData1_Len+EBV_flg] & 0xFF) << 8) + (ReFrame[7 + bData1_Len+EBV_flg] & 0xFF);
                        if (!fits(ReFrame, 8 + bData1_Len+EBV_flg, bData2_Len) || !fits(bsReadData, 0, bData2_Len)) return false;
                        for (int i = 0; i < bData2_Len; i++) bsReadData[i] = ReFrame[8 + bData1_Len + i+EBV_flg];
                    
                        bsDataLen[0] = ReFrame[6+bData1_Len+EBV_flg];
						bsDataLen[1] = ReFrame[7+bData1_Len+EBV_flg];
						// Adding 2 makes bData2_Len include the second block's length prefix, so
						// the UII offset below lands after it. Example: blocks of 4 and 2 bytes
						// with EBV_flg 0 put the first at ReFrame[6..9], the second length at
						// 10..11, its bytes at 12..13 and the UII at 6 + 4 + 4 = 14.
						bData2_Len += 2;
                    }
                    else
                    {
                    	bData2_Len = 0;
                    }
                    
                    if (!fits(ReFrame, 6+bData1_Len+bData2_Len+EBV_flg, 1)) return false;
                    byte len = (byte)((((ReFrame[6+bData1_Len+bData2_Len+EBV_flg] & 0xFF) >> 3) + 1) * 2);
					bLenUii[0] = len;
					if (!fits(ReFrame, 6+bData1_Len+bData2_Len+EBV_flg, len) || !fits(bUii, 0, len)) return false;
					for (int i=0; i<len; i++) bUii[i] = ReFrame[6+bData1_Len + bData2_Len +i+EBV_flg];
                }
                return true;
            }
        	else
                return false;
        }
        else
        {
            return false;
        }
	}

	/**
	 * Reads registers starting at RADD; address and length go out as 16-bit big-endian values, and
	 * reply bytes from ReFrame[4 + NV_len] are copied to bReg.
	 */
	public boolean UhfGetRegister(int RADD, int RLEN, byte[] bStatus, byte[] bReg, byte flagCrc)
	{
		int selen;
		int EBV_value;
		
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		
		byte NV_len;
		
		SeFrame[0] = SE_SOF;
		SeFrame[3] = (byte)(RADD >> 8);
        SeFrame[4] = (byte)(RADD & 0xFF);		
        SeFrame[5] = (byte)(RLEN >> 8);
        SeFrame[6] = (byte)(RLEN & 0xFF);
		
		if((flagCrc & 0x01) == 1)
    	{
    		SeFrame[1] = 0x08;
    		SeFrame[2] = (byte)0xB0;
    		byte[] CrcInput = new byte[6];
			for (int i = 0; i < 6; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
    		SeFrame[7] = CrcOutput[0];
    		SeFrame[8] = CrcOutput[1];
    		SeFrame[9] = SE_EOF;
    		selen = 10;
    		// EBV_value predicts the reply's length field: length byte, command, status and RLEN
    		// data bytes, plus 2 CRC bytes in CRC mode.
    		EBV_value = RLEN+5;
    	}
    	else
    	{
    		SeFrame[1] = 0x06;
    		SeFrame[2] = 0x30;
    		SeFrame[7] = SE_EOF;
    		selen = 8;
    		EBV_value = RLEN+3;
    	}
		
		// a length of zero reads up to the end of the register space
		if(RLEN == 0x00)
		{
			// The zero length has already been written into the request; only the local copy count
			// changes. Example: RADD 0x180 with RLEN 0 copies 0x80 bytes and assumes a two-byte
			// reply length.
			RLEN = 0x200 - RADD;
			NV_len = 1;
		}
		else if(EBV_value>0x7F)	NV_len = 1;
        else				NV_len = 0;
		
		if(comm.SendCommand(SeFrame,selen))
		{
			if(comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT))
			{
				// NV_len is 1 when the predicted reply length exceeds 0x7F, because the reply then
				// uses a two-byte length field and every later byte moves by one.
				if(((ReFrame[2+NV_len] == SeFrame[2]) && ((ReFrame[3+NV_len] & 0xFF) == 0x00)))
				{
					for(int i = 0; i<RLEN; i++)
						bReg[i] = ReFrame[4+i+NV_len];
					bStatus[0] = 0;
					return true;
				}
				else if (ReFrame[2+NV_len] == SeFrame[2] && ((ReFrame[3+NV_len] & 0xFF) != 0x00))
				{
					// A matching reply with a non-zero status returns that status; every other
					// outcome sets 0xFF.
					bStatus[0] = ReFrame[3+NV_len];
					return false;
				}
			}
		}
		
		bStatus[0] = (byte)0xFF;
        return false;
	}

	/**
	 * Writes RLEN bytes of bRegData to registers starting at RADD; the frame length grows with
	 * RLEN, so long frames use a two-byte length field.
	 */
	public boolean UhfSetRegister(int RADD, int RLEN, byte[] bRegData, byte[] bStatus, byte flagCrc)
	{
		int EBV_value;
		int selen;
		byte NV_len;
		
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		
		SeFrame[0] = SE_SOF;
		
		if((flagCrc & 0x01) == 1)
		{
			EBV_value = RLEN+8;
			// lengths above 0x7F use a two-byte length field
			if(EBV_value > 0x7F)
			{
				// In the two-byte form the stored length grows by one for the extra byte and is
				// split into high bits with 0x80 set and the low seven bits. Example: RLEN 200
				// with CRC gives EBV_value 208, stored as 209, that is 0x81 then 0x51; command at
				// 3, data at 8..207, CRC at 208 and 209, SE_EOF at 210, 211 bytes sent.
				SeFrame[1] = (byte)((EBV_value + 1)>>7 | 0x80);
				SeFrame[2] = (byte)((EBV_value + 1) & 0x7F);
				NV_len = 1;
			}
			else
			{
				SeFrame[1] = (byte)EBV_value;
				NV_len = 0;
			}

			SeFrame[2+NV_len] = (byte)0xB1;
			SeFrame[3+NV_len] = (byte)(RADD >> 8);
			SeFrame[4+NV_len] = (byte)RADD;
			
			SeFrame[5+NV_len] = (byte)(RLEN >> 8);
			SeFrame[6+NV_len] = (byte)RLEN;
			
			for(int i = 0; i<RLEN; i++)
			SeFrame[i + 7 + NV_len] = bRegData[i];
			
			// EBV_value + NV_len - 2 is the stored length minus the two CRC bytes, so the CRC
			// input runs from the length field through the last data byte.
			byte[] CrcInput = new byte[EBV_value + NV_len - 2];
			for (int i = 0; i < EBV_value + NV_len - 2; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[EBV_value + NV_len-1] = CrcOutput[0];
			SeFrame[EBV_value + NV_len] = CrcOutput[1];
			SeFrame[EBV_value + NV_len + 1] = SE_EOF;
			selen = EBV_value + NV_len + 2;
		}
		else
		{
			EBV_value = RLEN+6;
			if(EBV_value > 0x7F)
			{
				SeFrame[1] = (byte)((EBV_value + 1)>>7 | 0x80);
				SeFrame[2] = (byte)((EBV_value + 1) & 0x7F);
				NV_len = 1;
			}
			else
			{
				SeFrame[1] = (byte)EBV_value;
				NV_len = 0;
			}
			
			SeFrame[2+NV_len] = 0x31;
			SeFrame[3+NV_len] = (byte)(RADD >> 8);
			SeFrame[4+NV_len] = (byte)RADD;
			
			SeFrame[5+NV_len] = (byte)(RLEN >> 8);
			SeFrame[6+NV_len] = (byte)RLEN;
			
			for(int i = 0; i<RLEN; i++)
			SeFrame[i + 7 + NV_len] = bRegData[i];
			
			SeFrame[EBV_value + NV_len + 1] = SE_EOF;
			selen = EBV_value + NV_len + 2;
			
		}
		
		if(comm.SendCommand(SeFrame,selen))
		{
			if(comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT))
			{
				if(((ReFrame[2] == SeFrame[2+NV_len]) && ((ReFrame[3] & 0xFF) == 0x00)))
				{
					bStatus[0] = 0;
					return true;
				}
				else if (((ReFrame[2] == SeFrame[2+NV_len]) && ((ReFrame[3] & 0xFF) != 0x00)))
				{
					bStatus[0] = ReFrame[3+NV_len];
					return false;
				}
			}
		}
		
        return false;
		
	}

	
	/**
	 * Parameterless request; success needs status exactly 0x00 and nothing else is returned.
	 */
	public boolean UhfResetRegister(byte flagCrc)
	{
		int selen;
		
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		
		SeFrame[0] = SE_SOF;
		
		if((flagCrc & 0x01) == 1)
		{
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte)0xB2;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = SE_EOF;
			selen = 6;
		}
		else
		{
			SeFrame[1] = 0x02;
			SeFrame[2] = 0x32;
			SeFrame[3] = SE_EOF;
			selen = 4;
		}

		if(comm.SendCommand(SeFrame,selen))
		{
			if(comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT))
			{
				if(((ReFrame[2] == SeFrame[2]) && ((ReFrame[3] & 0xFF) == 0x00)))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Same shape as UhfResetRegister with its own command code.
	 */
	public boolean UhfSaveRegister(byte flagCrc)
	{
		int selen;
		
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		
		SeFrame[0] = SE_SOF;
		
		if((flagCrc & 0x01) == 1)
		{
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte)0xB3;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = SE_EOF;
			selen = 6;
		}
		else
		{
			SeFrame[1] = 0x02;
			SeFrame[2] = 0x33;
			SeFrame[3] = SE_EOF;
			selen = 4;
		}

		if(comm.SendCommand(SeFrame,selen))
		{
			if(comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT))
			{
				if(((ReFrame[2] == SeFrame[2]) && ((ReFrame[3] & 0xFF) == 0x00)))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Builds the filter record from the static fields of ModuleCommand.Srecord rather than from
	 * the pSrecord argument, so those fields must be filled before calling.
	 */
	public boolean UhfAddFilter(ModuleCommand.Srecord[] pSrecord, byte[] bStatus, byte flagCrc)
	{
		int selen;
		int MASK_len_I;
		int MASK_len_D;
		byte NV_len;
		
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		
		SeFrame[0] = SE_SOF;
		
		SeFrame[3] = ModuleCommand.Srecord.Sindex;
		SeFrame[4] = ModuleCommand.Srecord.Slen;
		SeFrame[5] = ModuleCommand.Srecord.Target;
		SeFrame[6] = ModuleCommand.Srecord.Action;
		SeFrame[7] = ModuleCommand.Srecord.Bank;
		SeFrame[8] = ModuleCommand.Srecord.Ptr[0];
		
		// NV_len starts as the pointer extension count and is then reused as the total of variable
		// bytes (extension plus mask bytes) that offsets Trancate, the CRC and SE_EOF.
		if ((SeFrame[8] & 0x80) == 0x80)
        {
            SeFrame[9] = ModuleCommand.Srecord.Ptr[1];
            NV_len = 1;
        }
        else NV_len = 0;
		
		SeFrame[9 + NV_len] = ModuleCommand.Srecord.Len;
		
		// Len is a bit count: whole mask bytes come first and a remainder adds one more byte.
		// Example: Len 20 sends 2 + 1 = 3 mask bytes, so with a one-byte pointer NV_len ends at 3,
		// Trancate sits at 13 and the plain length field is 13.
		MASK_len_I = SeFrame[9+NV_len]/8;
		MASK_len_D = SeFrame[9+NV_len]%8;
		
		int maskIndex;
		for(maskIndex=0;maskIndex<MASK_len_I;maskIndex++)
			SeFrame[10+NV_len + maskIndex] = ModuleCommand.Srecord.Mask[maskIndex];
		NV_len = (byte) (NV_len + maskIndex);
		
		if(MASK_len_D != 0)
		{
			SeFrame[10 + NV_len] = ModuleCommand.Srecord.Mask[maskIndex];
			NV_len = (byte)(NV_len + 1);
		}
		
		SeFrame[10 + NV_len] = ModuleCommand.Srecord.Trancate;
		
		if((flagCrc & 0x01) == 1)
		{
			SeFrame[1] = (byte)(NV_len + 12);
			SeFrame[2] = (byte)0xB8;
			byte[] CrcInput = new byte[NV_len + 10];
			for (int i = 0; i < NV_len + 10; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[NV_len + 11] = CrcOutput[0];
			SeFrame[12+NV_len] = CrcOutput[1];
			SeFrame[13+NV_len] = SE_EOF;
			selen = 14 + NV_len;
		}
		else
		{
			SeFrame[1] = (byte)(NV_len + 10);
			SeFrame[2] = 0x38;
			SeFrame[11+NV_len] = SE_EOF;
			selen = 12 + NV_len;
		}
		
		if(comm.SendCommand(SeFrame,selen))
		{
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT)) 
            {
                if ((ReFrame[2] == SeFrame[2]) && (((ReFrame[3] & 0xFF) == 0x00)))
                {
                    bStatus[0] = 0;
                    return true;
                }
                else
                {
                    bStatus[0] = ReFrame[3];
                    return false;
                }
            }
            else
            {
                bStatus[0] = (byte)0xFF;
                return false;
            }
		}
		bStatus[0] = (byte)0xFF;
        return false;
	}

	/**
	 * Sends the one-byte index bSindex; when a reply arrives its status byte always goes to
	 * bStatus, 0x00 meaning success, while a send or receive failure gives 0xFF.
	 */
	public boolean UhfDeleteFilterByIndex(byte bSindex, byte[] bStatus, byte flagCrc)
	{
		int selen;
		
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		
		SeFrame[0] = SE_SOF;
		
		SeFrame[3] = bSindex;
		
		if((flagCrc & 0x01) == 1)
		{
			SeFrame[1] = 0x05;
			SeFrame[2] = (byte)0xB9;
			byte[] CrcInput = { SeFrame[1], SeFrame[2], SeFrame[3]};
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[4] = CrcOutput[0];
			SeFrame[5] = CrcOutput[1];
			SeFrame[6] = SE_EOF;
			selen = 7;
		}
		else
		{
			SeFrame[1] = 0x03;
			SeFrame[2] = 0x39;
			SeFrame[4] = SE_EOF;
			selen = 5;
		}
		
		if(comm.SendCommand(SeFrame,selen))
		{
			if(comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT))
			{
				if(((ReFrame[2] == SeFrame[2]) && ((ReFrame[3] & 0xFF) == 0x00)))
				{
					bStatus[0] = 0x00;
					return true;
				}
				else
				{
					bStatus[0] = ReFrame[3];
					return false;
				}
			}
		}
		bStatus[0] = (byte)0xFF;
		return false;
		
	}

	
	/**
	 * Sends bSindex and bSnum as two parameter bytes; success needs status exactly 0x01, after
	 * which UhfReadFilterByIndex reads the following frames without sending.
	 */
	public boolean UhfStartGetFilterByIndex(byte bSindex, byte bSnum, byte[] bStatus, byte flagCrc)
	{
		int selen;
		
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		
		SeFrame[0] = SE_SOF;
		
		SeFrame[3] = bSindex;
		SeFrame[4] = bSnum;
		
		if((flagCrc & 0x01)==1)
		{
			SeFrame[1] = 0x06;
			SeFrame[2] = (byte)0xBA;
			byte[] CrcInput = new byte[4];
			for (int i = 0; i < 4; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[5] = CrcOutput[0];
			SeFrame[6] = CrcOutput[1];
			SeFrame[7] = SE_EOF;
			selen = 8;
		}
		else
		{
			SeFrame[1] = 0x04;
			SeFrame[2] = 0x3A;
			SeFrame[5] = SE_EOF;
			selen = 6;
		}
		
		if(comm.SendCommand(SeFrame,selen))
		{
			if(comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT))
			{
				if(((ReFrame[2] == SeFrame[2]))&&((ReFrame[3] & 0xFF) == 0x01))
				{
					bStatus[0] = ReFrame[3];
					return true;
				}
				else
				{
					bStatus[0] = ReFrame[3];
					return false;
				}
			}
		}
		bStatus[0] = (byte)0xFF;
		return false;
	}

	/**
	 * Decodes one received frame into the static fields of ModuleCommand.Srecord, replacing Mask
	 * with a new 32-byte array and Ptr with a new 2-byte array each time, so references taken
	 * earlier keep the old contents.
	 */
	public boolean UhfReadFilterByIndex(byte[] bStatus, ModuleCommand.Srecord[] pSrecord)
	{
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		byte NV_len;
		
		int MASK_len_I, MASK_len_D;	
		
		if(comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT))
		{
			// Masking with 0x7E ignores bit 0 and bit 7, so the command check accepts 0x3A, 0x3B,
			// 0xBA and 0xBB; the status must be 0x00 or 0x01 and the length field above 8.
			if (((ReFrame[2] & 0x7E) == 0x3A) && (((ReFrame[3] & 0xFF) == 0x00) || ((ReFrame[3] & 0xFF) == 0x01)) && (ReFrame[1] > 0x08))
			{
				ModuleCommand.Srecord.Mask = new byte[32];
				ModuleCommand.Srecord.Ptr = new byte[2];
				ModuleCommand.Srecord.Sindex = ReFrame[4];
				ModuleCommand.Srecord.Slen = ReFrame[5];
				ModuleCommand.Srecord.Target = ReFrame[6];
				ModuleCommand.Srecord.Action = ReFrame[7];
				ModuleCommand.Srecord.Bank = ReFrame[8];
				ModuleCommand.Srecord.Ptr[0] = ReFrame[9];
				
				if ((ReFrame[9] & 0x80) == 0x80)
                {
                    ModuleCommand.Srecord.Ptr[1] = ReFrame[10];
                    NV_len = 1;
                }
                else    NV_len = 0;
				
				// Mask bytes follow the bit count in Len, a partial last byte included, the same
				// rule UhfAddFilter uses to send them.
				ModuleCommand.Srecord.Len = ReFrame[10+NV_len];
				
				MASK_len_I = ReFrame[10 + NV_len]/8;
				if ((ReFrame[10 + NV_len] % 8) != 0)
				{
					MASK_len_D = 1;
				}
				else	MASK_len_D = 0;
				
				int i;
				for(i=0; i<MASK_len_I; i++)
				{
					Log.v("BreakPoint", "NV_len:"+NV_len+" i:"+i);
					Log.v("BreakPoint", "ReFrame: "+ReFrame[11 + NV_len + i]);
					Log.v("BreakPoint","Mask: "+ModuleCommand.Srecord.Mask[i]);
					ModuleCommand.Srecord.Mask[i] = ReFrame[11 + NV_len + i];
				}
				NV_len = (byte) (NV_len + i);
				
				if(MASK_len_D != 0)
				{
					ModuleCommand.Srecord.Mask[i] = ReFrame[11 + NV_len];
				}
				
				// Trancate is located from Slen (ReFrame[5]) plus 3 rather than from the end of
				// the mask; with Slen 10 it is read from ReFrame[13].
				byte temp = (byte) (ReFrame[5] + 3);
				if (!fits(ReFrame, temp, 1))
				{
					bStatus[0] = (byte)0xFF;
					return false;
				}
				ModuleCommand.Srecord.Trancate = ReFrame[temp];
				bStatus[0] = ReFrame[3];
				return true;
			}
			else if ((ReFrame[2] & 0x7F) == 0x3A)
			{
				// A filter reply with any other status returns that status without touching the
				// record.
				bStatus[0] = ReFrame[3];
				return false;
			}

		}
		bStatus[0] = (byte)0xFF;
		return false;
	}

	/**
	 * Same request shape as UhfStartGetFilterByIndex with its own command code, but success here
	 * needs status 0x00.
	 */
	public boolean UhfSelectFilterByIndex(byte bSindex, byte bSnum, byte[] bStatus, byte flagCrc)
	{
		int selen;
		
		byte[] SeFrame =new byte[1024];
		byte[] ReFrame =new byte[1024];
		int[] dataLen = new int[1];
		
		SeFrame[0] = SE_SOF;
		
		SeFrame[3] = bSindex;
		SeFrame[4] = bSnum;
		
		if((flagCrc & 0x01) == 1)
		{
			SeFrame[1] = 0x06;
			SeFrame[2] = (byte)0xBB;
			byte[] CrcInput = new byte[4];
			for (int i = 0; i < 4; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[5] = CrcOutput[0];
			SeFrame[6] = CrcOutput[1];
			SeFrame[7] = SE_EOF;
			selen = 8;
		}
		else
		{
			SeFrame[1] = 0x04;
			SeFrame[2] = 0x3B;
			SeFrame[5] = SE_EOF;
			selen = 6;
		}
		
		if(comm.SendCommand(SeFrame, selen))
		{
			if(comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT))
			{
				if(((ReFrame[2] == SeFrame[2]))&&((ReFrame[3] & 0xFF) == 0x00))
				{
					bStatus[0] = ReFrame[3];
					return true;
				}
				else
				{
					bStatus[0] = ReFrame[3];
					return false;
				}
			}
		}
		
		bStatus[0] = (byte)0xFF;
		return false;

	}
	
	/**
	 * Parameterless request acknowledged by status 0x00.
	 */
	public boolean UhfEnterSleepMode(byte flagCrc)
	{
		int selen;
		
		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];
		
		SeFrame[0] = SE_SOF;
		
		if((flagCrc & 0x01) == 1)
		{
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte)0xD0;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = SE_EOF;
			selen = 6;
		}
		else
		{
			SeFrame[1] = 0x02;
			SeFrame[2] = 0x50;
			SeFrame[3] = SE_EOF;
			selen = 4;
		}

		if(comm.SendCommand(SeFrame,selen))
		{
			if(comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT))
			{
				if(((ReFrame[2] == SeFrame[2]))&&((ReFrame[3] & 0xFF) == 0x00))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Opens the link itself through SetupComPort, without the 200 ms pause of UhfReaderConnect,
	 * then sends a parameterless request and returns reply bytes ReFrame[4..7] in RN32, the same
	 * four-byte shape UhfUpdateSendRN32 sends.
	 */
	public boolean UhfUpdataInit(String macStr, byte[] bStatus, byte[] RN32,
			byte flagCrc) {
		int selen;

		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		SeFrame[0] = SE_SOF;

		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte) 0xD3;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 0x02;
			SeFrame[2] = 0x53;
			SeFrame[3] = SE_EOF;
			selen = 4;
		}

		if (comm.SetupComPort(macStr)) {
			if (comm.SendCommand(SeFrame, selen)) {
				if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) {
					if ((ReFrame[2] == SeFrame[2]) && ((ReFrame[3] & 0xFF) == 0x00)) {
						bStatus[0] = 0;
						for (int i = 0; i < 4; i++)
							RN32[i] = ReFrame[4 + i];
						return true;
					} else {
						bStatus[0] = ReFrame[3];
						return false;
					}
				}
			}
		}
		return false;

	}
	
	
	/**
	 * Sends the four RN32 bytes as parameters (length 0x06, or 0x08 with CRC over SeFrame[1..6]);
	 * bStatus receives the reply status whenever a reply arrives.
	 */
	public boolean UhfUpdateSendRN32(byte[] RN32, byte[] bStatus,
			byte flagCrc) {

		int selen;

		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		SeFrame[0] = SE_SOF;
		SeFrame[3] = RN32[0];
		SeFrame[4] = RN32[1];
		SeFrame[5] = RN32[2];
		SeFrame[6] = RN32[3];

		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x08;
			SeFrame[2] = (byte) 0xD4;
			byte[] CrcInput = new byte[6];
			for (int i = 0; i < 6; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[7] = CrcOutput[0];
			SeFrame[8] = CrcOutput[1];
			SeFrame[9] = SE_EOF;
			selen = 10;
		} else {
			SeFrame[1] = 0x06;
			SeFrame[2] = 0x54;
			SeFrame[7] = SE_EOF;
			selen = 8;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) {
				// Comparing the signed byte with 0x00 directly gives the same result as masking
				// with 0xFF, since only zero matches.
				if ((ReFrame[2] == SeFrame[2]) && (ReFrame[3] == 0x00)) {
					bStatus[0] = ReFrame[3];
					return true;
				} else {
					bStatus[0] = ReFrame[3];
					return false;
				}
			}
		}
		return false;

	}
	
	/**
	 * Same frame shape as UhfUpdateSendRN32, carrying the four FILESIZE bytes in the order given.
	 */
	public boolean UhfUpdateSendSize(byte[] bStatus, byte[] FILESIZE,
			byte flagCrc) {

		int selen;

		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		SeFrame[0] = SE_SOF;
		SeFrame[3] = FILESIZE[0];
		SeFrame[4] = FILESIZE[1];
		SeFrame[5] = FILESIZE[2];
		SeFrame[6] = FILESIZE[3];

		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x08;
			SeFrame[2] = (byte) 0xD6;
			byte[] CrcInput = new byte[6];
			for (int i = 0; i < 6; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[7] = CrcOutput[0];
			SeFrame[8] = CrcOutput[1];
			SeFrame[9] = SE_EOF;
			selen = 10;
		} else {
			SeFrame[1] = 0x06;
			SeFrame[2] = 0x56;
			SeFrame[7] = SE_EOF;
			selen = 8;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) {
				if ((ReFrame[2] == SeFrame[2]) && (ReFrame[3] == 0x00)) {
					bStatus[0] = ReFrame[3];
					return true;
				} else {
					bStatus[0] = ReFrame[3];
					return false;
				}
			}
		}
		return false;

	}
	
	/**
	 * Sends one packet: PACKNUM and LASTPACK followed by iDataLen bytes of TRANDATA. Buffers are
	 * MAX_LEN long rather than 1024, so iDataLen plus the framing bytes must fit in MAX_LEN.
	 */
	public boolean UhfUpdateSendData(byte[] bStatus, byte PACKNUM,
			byte LASTPACK, int iDataLen, byte[] TRANDATA, byte flagCrc) {

		int selen;
		byte NV_len;
		byte[] SeFrame = new byte[MAX_LEN];
		byte[] ReFrame = new byte[MAX_LEN];
		int[] dataLen = new int[1];

		SeFrame[0] = SE_SOF;

		if ((flagCrc & 0x01) == 1) {
			int len = iDataLen + 6;
			// Example in CRC mode with 128 data bytes: len 134 exceeds 0x7F, becomes 135 for the
			// extra length byte and is stored as 0x81, 0x07; command at 3, data at 6..133, CRC
			// over SeFrame[1..133], SE_EOF at 136, 137 bytes sent.
			if (len > 0x7F) {
				len++;
				SeFrame[1] = (byte) (len >> 7 | 0x80);
				SeFrame[2] = (byte) (len & 0x7F);
				NV_len = 1;
			} else {
				SeFrame[1] = (byte) (len & 0x7f);
				NV_len = 0;
			}

			SeFrame[2 + NV_len] = (byte) 0xD7;
			SeFrame[3 + NV_len] = PACKNUM;
			SeFrame[4 + NV_len] = LASTPACK;

			for (int i = 0; i < iDataLen; i++)
				SeFrame[5 + NV_len + i] = TRANDATA[i];

			byte[] CrcInput = new byte[iDataLen + 4 + NV_len];
			for (int i = 0; i < iDataLen + 4 + NV_len; i++) {
				CrcInput[i] = SeFrame[i + 1];
			}
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[5 + iDataLen + NV_len] = CrcOutput[0];
			SeFrame[6 + iDataLen + NV_len] = CrcOutput[1];
			SeFrame[7 + iDataLen + NV_len] = SE_EOF;
			selen = 8 + iDataLen + NV_len;
		} else {
			// Without CRC the length is iDataLen + 4 (length, command, PACKNUM, LASTPACK); 10 data
			// bytes give length 14, SE_EOF at 15 and 16 bytes sent.
			int len = iDataLen + 4;
			if (len > 0x7F) {
				len++;
				SeFrame[1] = (byte) (len >> 7 | 0x80);
				SeFrame[2] = (byte) (len & 0x7F);
				NV_len = 1;
			} else {
				SeFrame[1] = (byte) (len & 0x7f);
				NV_len = 0;
			}

			SeFrame[2 + NV_len] = 0x57;
			SeFrame[3 + NV_len] = PACKNUM;
			SeFrame[4 + NV_len] = LASTPACK;

			for (int i = 0; i < iDataLen; i++)
				SeFrame[5 + NV_len + i] = TRANDATA[i];
			SeFrame[5 + iDataLen + NV_len] = SE_EOF;
			selen = iDataLen + 6 + NV_len;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) {
				// The reply's command byte is compared with the request's command byte wherever
				// NV_len placed it.
				if ((ReFrame[2] == SeFrame[2 + NV_len]) && (ReFrame[3] == 0x00)) {
					bStatus[0] = ReFrame[3];
					return true;
				} else {
					bStatus[0] = ReFrame[3];
					return false;
				}
			}
		}
		return false;

	}


	/**
	 * Parameterless request awaited with WAITTIME_LONG; bStatus receives the reply status byte
	 * whenever a reply arrives.
	 */
	public boolean UhfUpdataCommit(byte[] bStatus, byte flagCrc) {

		int selen;

		byte[] SeFrame = new byte[1024];
		byte[] ReFrame = new byte[1024];
		int[] dataLen = new int[1];

		SeFrame[0] = SE_SOF;

		if ((flagCrc & 0x01) == 1) {
			SeFrame[1] = 0x04;
			SeFrame[2] = (byte) 0xD8;
			byte[] CrcInput = { SeFrame[1], SeFrame[2] };
			byte[] CrcOutput = comm.CRC16Calculation(CrcInput);
			SeFrame[3] = CrcOutput[0];
			SeFrame[4] = CrcOutput[1];
			SeFrame[5] = SE_EOF;
			selen = 6;
		} else {
			SeFrame[1] = 0x02;
			SeFrame[2] = 0x58;
			SeFrame[3] = SE_EOF;
			selen = 4;
		}

		if (comm.SendCommand(SeFrame, selen)) {
			if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_LONG)) {
				if ((ReFrame[2] == SeFrame[2]) && (ReFrame[3] == 0x00)) {
					bStatus[0] = ReFrame[3];
					return true;
				} else {
					bStatus[0] = ReFrame[3];
					return false;
				}
			}
		}
		return false;

	}
	
	/**
	 * Receive-only reader for single-tag inventory replies: accepts command 0x18 in either CRC
	 * mode (bit 0x80 masked off) with status exactly 0x00, then copies the UII using its
	 * first-byte length rule.
	 */
	public boolean UhfGetUiiFromSingleTag(byte[] bLenUii, byte[] bUii) {
		boolean ret = true;
		int dataLen[] = new int[1];
		byte ReFrame[] = new byte[1024];

		if (comm.ReceiveCommand(ReFrame, dataLen, WAITTIME_SHORT)) {
			if ((ReFrame[2] & 0x7F) == 0x18 && ReFrame[3] == 0x00) {
				byte len = (byte) (((((ReFrame[4] & 0xFF) >> 3) + 1) * 2));
				bLenUii[0] = len;
				for (int i = 0; i < len; i++) {
					bUii[i] = ReFrame[i + 4];
				}
			} else
				ret = false;
		} else
			ret = false;
		return ret;
	}
	
	/**
	 * Starts a new thread on every call, each running comm.ClearBufferLoop on the shared Comm; no
	 * reference is kept to stop or join it.
	 */
	public void clearBufferLoop() {
		ClearBufferThread clearBufferThread = new ClearBufferThread();
		clearBufferThread.start();
	}

	/**
	 * As an inner class, each thread reaches the enclosing instance's comm field.
	 */
	class ClearBufferThread extends Thread {
		@Override
		public void run() {
			comm.ClearBufferLoop();
		}
	}
	
	/**
	 * Passes Data and SendNum straight to comm.SendToBT, with no length field, CRC or SOF/EOF
	 * framing added.
	 */
	public boolean SendDataToBT(byte[] Data, int SendNum) {

		return comm.SendToBT(Data, SendNum);
	}

	/**
	 * Passes Data straight to comm.RecvFromBT; no frame parsing is applied here.
	 */
	public boolean RecvDataFromBT(byte[] Data) {

		return comm.RecvFromBT(Data);
	}

	/**
	 * True when len bytes starting at off lie inside buf; a len of zero or less is always accepted
	 * because nothing would be copied. Example: a 1024-byte buffer with off 1020 and len 8 fails,
	 * since 1028 > 1024.
	 */
	private static boolean fits(byte[] buf, int off, int len) {
		return len <= 0 || (off >= 0 && off + len <= buf.length);
	}

}
