/*
 * Holds the fixed numbers used to talk to the module: two wait values, the frame marker bytes and
 * parser states, the one-byte operation codes, and one process-wide filter record. Everything
 * outside Srecord is a constant, so other code reads these values directly and never creates an
 * instance. Srecord instead keeps mutable static fields. That means there is a single filter
 * record shared by the whole process, and code that fills it must finish before other code reads
 * it.
 */
package com.bravimex;

/**
 * 模块操作码定义
 *
 *
 */
public final class ModuleCommand {

	/**
	 * 等待时间
	 *
	 */
	public static final class WaitTime {
		public static final int WAITTIME_SHORT = 800;
		/**
		 * The long wait is 2.5 times the short one (2000 versus 800). Both are plain ints, and no
		 * unit is fixed here.
		 */
		public static final int WAITTIME_LONG = 2000;
	}

	/**
	 * 格式定义
	 *
	 */
	public static final class Frame {

		/**
		 * These are the receive-side parser states. The transmit-side states below reuse the same
		 * values 0 to 3, so a state number only has meaning within its own direction.
		 */
		public static final int UART_STATE_SOF_R = 0;
		public static final int UART_STATE_DATA_R = 1;
		public static final int UART_STATE_EOF_R = 2;
		public static final int UART_STATE_MARK_R = 3;

		public static final int UART_STATE_SOF_T = 0;
		public static final int UART_STATE_DATA_T = 1;
		public static final int UART_STATE_EOF_T = 2;
		public static final int UART_STATE_MARK_T = 3;

		public static final int MIN_SE = 6;
		public static final int MIN_RE = 7;
		public static final int MAX_LEN = 2048;
		public static final int LEN_CRC = 2;

		/**
		 * The values 0xAA and 0xFF lie above the byte range, so the cast is needed and they become
		 * the negative Java bytes -86 and -1. Compare them with byte values, because an int 0xAA
		 * (170) never equals SE_SOF. The value 0x55 (85) fits and needs no cast.
		 */
		public static final byte SE_SOF = (byte) 0xAA;
		public static final byte SE_EOF = 0x55;
		public static final byte SE_MARK = (byte) 0xFF;
	}

	/**
	 * 指令操作码
	 *
	 */
	public static final class Command {

		/**
		 * Each one-byte operation code must stay distinct. The listing is not in numeric order
		 * (0x50 follows 0x54, and 0x30 follows 0x35), so check the whole class for clashes before
		 * adding a code.
		 */
		public static final byte RLM_GET_STATUS = 0x00; //获取模块当前信息(工作频率，发射功率等)

		public static final byte RLM_GET_POWER = 0x01; //获取模块发射功率
		public static final byte RLM_SET_POWER = 0x02; //设置模块工作功率

		public static final byte RLM_GET_FRE = 0x05; //获取模块工作频率
		public static final byte RLM_SET_FRE = 0x06; //设置模块工作频率

		public static final byte RLM_GET_VERSION = 0x07; //获取模块版本号

		public static final byte RLM_READ_UID = 0x0A; //读取标签UID

		public static final byte RLM_INVENTORY = 0x10; //轮询
		public static final byte RLM_INVENTORY_ANTI = 0x11; //防碰撞
		public static final byte RLM_STOP_GET = 0x12; //停止功能
		public static final byte RLM_READ_DATA = 0x13; //读取标签数据
		public static final byte RLM_WRITE_DATA = 0x14; //写标签数据
		public static final byte RLM_ERASE_DATA = 0x15; //擦除标签数据
		public static final byte RLM_LOCK_MEM = 0x16; //锁定标签,执行后标签不能更改
		public static final byte RLM_KILL_TAG = 0x17; //杀死标签，如标签具备杀死功能

		public static final byte RLM_SINGLE_INVENTORY = 0x18; //单目标轮询
		public static final byte RLM_WRITE_MUTIL_DATA = 0x19; //写多区数据

		public static final byte RLM_SINGLE_READ_DATA = 0x20; //单目标读取数据
		public static final byte RLM_SINGLE_WRITE_DATA = 0x21; //单目标写数据
		public static final byte RLM_SINGLE_ERASE_DATA = 0x22; //单目标擦除区数据
		public static final byte RLM_SINGLE_LOCK_MEM = 0x23; //单目标锁定标签
		public static final byte RLM_SINGLE_KILL_TAG = 0x24; //单目标杀死标签

		public static final byte RLM_WRITE_MUTIL_DATA_SINGLE = 0x25; //单目标写多区数据
		public static final byte RLM_READ_DATA_ANTI_SINGLE = 0x26; //单目标读取防碰撞数据

		public static final byte RLM_RESET_REG = 0x32; //复位RF芯片寄存器
		public static final byte RLM_SAVE_REG = 0x33; //保存寄存器参数至E2
		public static final byte RLM_READ_EE = 0x34; //读取E2参数
		public static final byte RLM_WRITE_EE = 0x35; //写入E2参数

		public static final byte RLM_READ_REG = 0x30; //读寄存器
		public static final byte RLM_WRITE_REG = 0x31; //写寄存器值

		public static final byte RLM_ADD_SELECT = 0x38; //添加过滤条件
		public static final byte RLM_DELETE_SELECT = 0x39; //删除过滤条件
		public static final byte RLM_GET_SELECT = 0x3A; //获取过滤条件
		public static final byte RLM_CHOOSE_SELECT = 0x3B; //选择过滤条件

		public static final byte RLM_INVENTORY_MONITOR = 0x41; //监控模式

		public static final byte RLM_OPEN_POWER = 0x51; //打开功放
		public static final byte RLM_CLOSE_POWER = 0x52; //关闭功放

		public static final byte RLM_START_UPDATE = 0x53; //进入升级模式
		public static final byte RLM_SEND_INVERSE = 0x54; //控制取反发送

		public static final byte RLM_STANDBY = 0x50; //进入待机模式

		public static final byte RLM_START_TRANS = 0x56; //开始传输
		public static final byte RLM_TRAN_PACKAGE = 0x57; //传输数据包
		public static final byte RLM_END_UPDATE = 0x58; //结束升级

	}

	/**
	 * 过滤条件
	 *
	 */
	public static final class Srecord {

		/**
		 * These are public static fields shared across the process. Ptr holds two bytes and Mask
		 * thirty-two, and both arrays are allocated once, here.
		 */
		public static byte Sindex = 0x00;
		public static byte Slen = 0x00;
		public static byte Target = 0x00;
		public static byte Action = 0x00;
		public static byte Bank = 0x00;
		public static byte[] Ptr = new byte[2];
		public static byte Len = 0x00;
		public static byte[] Mask = new byte[32];
		public static byte Trancate = 0x00;

		/**
		 * The getters and setters are private, so outside Srecord the public fields are read and
		 * written directly.
		 */
		private static byte getSindex() {

			return Sindex;
		}

		private static void setSindex(byte sindex) {

			Sindex = sindex;
		}

		private static byte getSlen() {

			return Slen;
		}

		private static void setSlen(byte slen) {

			Slen = slen;
		}

		private static byte getTarget() {

			return Target;
		}

		private static void setTarget(byte target) {

			Target = target;
		}

		private static byte getAction() {

			return Action;
		}

		private static void setAction(byte action) {

			Action = action;
		}

		private static byte getBank() {

			return Bank;
		}

		private static void setBank(byte bank) {

			Bank = bank;
		}

		private static byte[] getPtr() {

			return Ptr;
		}

		/**
		 * Stores the given array itself rather than a copy, so later changes the caller makes to
		 * that array show through in Ptr. setMask works the same way.
		 */
		private static void setPtr(byte[] ptr) {

			Ptr = ptr;
		}

		private static byte getLen() {

			return Len;
		}

		private static void setLen(byte len) {

			Len = len;
		}

		private static byte[] getMask() {

			return Mask;
		}

		private static void setMask(byte[] mask) {

			Mask = mask;
		}

		private static byte getTrancate() {

			return Trancate;
		}

		private static void setTrancate(byte trancate) {

			Trancate = trancate;
		}
	}

}
