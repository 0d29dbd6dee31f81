#!/usr/bin/env python3
"""STAND-IN for the serial scale of the packing station (a device): a pseudo-terminal that sends a weight reading
every quarter second, in the format that the program's BalanceReader parses.

usage: scale.py [kern|soehnle]   prints the pseudo-terminal's path, then reads weights in kg from its input, one a line.
Kern KFB-TAM: 'ST,GS,  1.006 kg  \\r\\n' (stable; 'US' while it settles).
Soehnle: 'U0' and the weight in characters 15 to 22 (stable; 'N0' while it settles), sent once the program sent '<F>'.
The first reading after a new weight is unstable. When its input closes the scale keeps sending the last weight."""
import os
import select
import sys
import threading
import tty

kind = sys.argv[1] if len(sys.argv) > 1 else 'kern'
master, slave = os.openpty()
tty.setraw(slave)
os.set_blocking(master, False)
print(os.ttyname(slave), flush=True)
state = {'weight': 0.0, 'stable': True}


def read_weights():
    for line in sys.stdin:
        try:
            state.update(weight=float(line.replace(',', '.')), stable=False)
        except ValueError:
            print('not a weight in kg: ' + line.strip(), file=sys.stderr, flush=True)


threading.Thread(target=read_weights, daemon=True).start()
received, started = b'', kind == 'kern'
while True:
    if select.select([master], [], [], 0.25)[0]:
        try:
            received = (received + os.read(master, 1024))[-16:]
        except BlockingIOError:
            pass
        started = started or b'<F>' in received
    if started:
        if kind == 'kern':
            reading = '%s,GS,%7.3f kg  \r\n' % ('ST' if state['stable'] else 'US', state['weight'])
        else:
            reading = '%s%13s%7.3f kg   \r\n' % ('U0' if state['stable'] else 'N0', '', state['weight'])
        try:
            os.write(master, reading.encode())
        except BlockingIOError:
            pass
        state['stable'] = True
