#!/bin/sh
# Builds the Windows executables the icon tests read (needs python3 and Debian's binutils-mingw-w64-x86-64):
# png.exe: one icon group, a 16x16 bitmap and a 256x256 PNG; bmp.exe: one 256x256 bitmap entry (2x2 pixels inside);
# none.exe: resources without an icon.
set -e
cd "$(dirname "$0")"
python3 - <<'PY'
import struct, zlib
def png(w, h, rgba):
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
def bmp(w, h):
    return (struct.pack('<IiiHHIIiiII', 40, w, 2 * h, 1, 32, 0, 0, 0, 0, 0, 0) + bytes([0, 0, 255, 255]) * (w * h)
            + bytes(((w + 31) // 32) * 4 * h))
def ico(name, entries):
    head, body = struct.pack('<HHH', 0, 1, len(entries)), b''
    for w, d in entries:
        head += struct.pack('<BBBBHHII', w, w, 0, 0, 1, 32, len(d), 6 + 16 * len(entries) + len(body))
        body += d
    open(name, 'wb').write(head + body)
ico('png.ico', [(16, bmp(16, 16)), (0, png(256, 256, (0, 128, 255, 255)))])
ico('bmp.ico', [(0, bmp(2, 2))])
PY
echo '1 ICON "png.ico"' > png.rc; echo '1 ICON "bmp.ico"' > bmp.rc; echo '1 RCDATA { "no icon" }' > none.rc
for n in png bmp none; do
    x86_64-w64-mingw32-windres --preprocessor=cat $n.rc -O coff -o $n.o
    x86_64-w64-mingw32-ld --subsystem windows -e 0 -s -o $n.exe $n.o
done
rm -f *.ico *.rc *.o
