#!/usr/bin/env python3
"""Stand-in for the board's devices, for the tests and the README's example: not the board.

python3 stubs/board.py DIR, as root, lays DIR out as the sysfs GPIO folder after boot (a plain
folder: writing export creates nothing), links pseudo-terminals at /dev/ttyMT1 (the barcode
scanner), /dev/ttyMT2 (the SAM module) and /dev/ttyMT3 (the RS232/RS485 peer, a loopback), prints
"ready" and serves them until its standard input closes. Each line of standard input is one scan:
its text then CR on ttyMT1. The SAM module has cards in slots 1 to 3; slot 4 is empty.
"""
import os
import sys
import threading
import tty

SCANNER_GPIO = 54
SWITCH_GPIO = 55  # Gpio.RS232_RS485_GPIO
ATR = bytes([0x3B, 0x03, 0xC8, 0x50])  # then the slot number


def lay_out(folder):
    for pin in (SCANNER_GPIO, SWITCH_GPIO):
        os.makedirs(os.path.join(folder, 'gpio%d' % pin), exist_ok=True)
        for name, text in (('direction', 'in'), ('value', '0')):
            with open(os.path.join(folder, 'gpio%d' % pin, name), 'w') as f:
                f.write(text)
    for name in ('export', 'unexport'):
        open(os.path.join(folder, name), 'w').close()


def link(path):
    master, slave = os.openpty()
    tty.setraw(slave)  # the slave stays open, so the master never sees a hang-up
    if os.path.islink(path):
        os.unlink(path)
    os.symlink(os.ttyname(slave), path)
    return master


def loopback(master):
    while True:
        os.write(master, os.read(master, 4096))


def frame(cmd, status, data=b''):
    reply = bytes([0x02, len(data) >> 8, len(data) & 0xFF, cmd, status]) + data
    bcc = 0
    for byte in reply:
        bcc ^= byte
    return reply + bytes([bcc])


def answer(cmd, data, state):
    if cmd == 0x37:
        slot = (data[0] >> 4) + 1
        if slot > 3:
            return frame(cmd, 0xC8)
        if len(data) == 1:
            state['card'] = slot
            return frame(cmd, 0x00, ATR + bytes([slot]))
        return frame(cmd, 0x00, data)
    if cmd == 0x36:
        return frame(cmd, 0x00 if data[0] <= 5 else 0xC9)
    if cmd == 0x15:
        return frame(cmd, 0x00 if data[0] <= 9 else 0xEA)
    if cmd == 0x38:
        return frame(cmd, 0x00, data[5:] + b'\x90\x00') if state['card'] else frame(cmd, 0xC7)


def sam(master):
    state = {'card': None}
    pending = b''
    while True:
        pending += os.read(master, 4096)
        while len(pending) >= 5 and len(pending) >= ((pending[1] << 8) | pending[2]) + 5:
            size = (pending[1] << 8) | pending[2]
            reply = answer(pending[3], pending[4:4 + size], state)
            pending = pending[size + 5:]
            if reply:
                os.write(master, reply)


def main():
    lay_out(sys.argv[1])
    paths = ['/dev/ttyMT1', '/dev/ttyMT2', '/dev/ttyMT3']
    scanner, module, peer = [link(path) for path in paths]
    for serve, master in ((sam, module), (loopback, peer)):
        threading.Thread(target=serve, args=(master,), daemon=True).start()
    print('ready', flush=True)
    try:
        for line in sys.stdin:
            os.write(scanner, line.rstrip('\r\n').encode() + b'\r')
    finally:
        for path in paths:
            os.unlink(path)


if __name__ == '__main__':
    main()
