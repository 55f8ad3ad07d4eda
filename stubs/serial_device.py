#!/usr/bin/env python3
"""Serial device stand-in: no scale or scanner is attached here, so this plays one on a
pseudo-terminal. Its slave end is linked at PATH, which DeviceServer opens as a serial port.

It answers each command line it is sent: "O7" with a status line, "O9" with a status line and
then the next reading (the Vibra auto protocol), any other command with the next reading. With
--interval it also sends the next reading unprompted every so many seconds while a program has
the port open, as a scanner or a Vibra scale whose Memory button is pressed. The readings are
used in turn, round and round; with none given, it sends no reading at all, as a device that
never answers.

    python3 stubs/serial_device.py /tmp/scale "+12.3/4 g" "+7.0/5 g" [--interval 3]
"""
import argparse
import os
import pty
import select
import signal
import sys
import time
import tty

parser = argparse.ArgumentParser(description="Serial device stand-in on a pseudo-terminal")
parser.add_argument("path", help="where to link the serial port, such as /tmp/scale")
parser.add_argument("readings", nargs="*", help="the readings to send, each in turn")
parser.add_argument("--interval", type=float, help="also send a reading every so many seconds")
parser.add_argument("--status", default="ST,OK", help="the status line sent for O7 and O9")
parser.add_argument("--delay", type=float, default=0.05, help="seconds a device takes to answer")
args = parser.parse_intermixed_args()

signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))  # so the link is removed
master, slave = pty.openpty()
tty.setraw(slave)  # no echo and no line editing, as on a serial line
if os.path.lexists(args.path):
    os.remove(args.path)
os.symlink(os.ttyname(slave), args.path)
print("Serial device at", args.path, "->", os.ttyname(slave), flush=True)
os.close(slave)  # from now on the master hangs up (POLLHUP) while no program has the port open
poller = select.poll()
poller.register(master, select.POLLIN)

next_reading = 0


def send(line):
    print("sent:", line, flush=True)
    os.write(master, (line + "\r\n").encode("latin-1"))


def send_reading():
    global next_reading
    if args.readings:
        send(args.readings[next_reading % len(args.readings)])
        next_reading += 1


received = b""
next_unprompted = time.monotonic() + args.interval if args.interval else None
try:
    while True:
        timeout = None if next_unprompted is None else max(0.0, next_unprompted - time.monotonic())
        events = poller.poll(None if timeout is None else timeout * 1000)
        port_open = not any(event & select.POLLHUP for _, event in events)
        if not port_open:
            time.sleep(0.1)  # a closed port is reported at once: wait for a program to open it
        elif events:
            received += os.read(master, 1024)
            while b"\n" in received:
                line, received = received.split(b"\n", 1)
                command = line.decode("latin-1").strip()
                print("received:", command, flush=True)
                time.sleep(args.delay)
                if command in ("O7", "O9"):
                    send(args.status)
                if command != "O7":
                    send_reading()
        if next_unprompted is not None and time.monotonic() >= next_unprompted:
            if port_open:  # a reading sent to a closed port would wait for the next program
                send_reading()
            next_unprompted += args.interval
except KeyboardInterrupt:
    pass
finally:
    os.remove(args.path)
