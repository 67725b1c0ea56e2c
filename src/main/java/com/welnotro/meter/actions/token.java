package com.welnotro.meter.actions;

/**
 * 蓝牙写数据的锁: BleThread 在它上面 synchronized / wait, 控制发送节奏
 */
public class token {
}
