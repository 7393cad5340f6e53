/*
 * Stand-in for the NFC reader devices and the phone held to them: a pcsc-lite reader driver
 * (IFD handler) that plays an ACS ACR1252U, ACR1251U or ACR122U reader, and a phone in its field,
 * so that the programs run unchanged through PC/SC. It is no real reader. It keeps the state the
 * commands set and answers from it, and logs every exchange and what the phone sent, received and
 * read to standard error (pcscd's log). The phone's message for the target role is the NDEF, as hex,
 * in the file named by the environment variable READER_STANDIN_MESSAGE, read each time the phone
 * starts a session.
 */
#include <PCSC/ifdhandler.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_READERS 8
#define MAX_PDU 1024

enum model { ACR1252, ACR1251, ACR122 };

struct reader {
	int used;
	DWORD lun;
	enum model model;
	char name[16];
	/* ACR1251U / ACR1252U */
	unsigned char polling, mode;
	unsigned char felica[160], ultralight[52];
	int initiatorStep, initiatorPending; /* the phone as P2P initiator: 0 idle, 1 ATR .. 5 RLS */
	unsigned char initiatorNs;
	/* ACR122U */
	unsigned char led, registers[65536];
	int tagStep, tagLeft, tagLe, tagRead, tagLength;
	unsigned char tagApdu[16], tagNdef[MAX_PDU];
	int tagApduLength;
};

static struct reader readers[MAX_READERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void logLine(struct reader *r, const char *format, ...)
{
	va_list args;
	fprintf(stderr, "[%s] ", r->name);
	va_start(args, format);
	vfprintf(stderr, format, args);
	va_end(args);
	fputc('\n', stderr);
	fflush(stderr);
}

static void logBytes(struct reader *r, const char *title, const unsigned char *data, DWORD length)
{
	DWORD i;
	fprintf(stderr, "[%s] %s", r->name, title);
	for (i = 0; i < length; i++)
		fprintf(stderr, " %02X", data[i]);
	fputc('\n', stderr);
	fflush(stderr);
}

static struct reader *findReader(DWORD lun)
{
	int i;
	for (i = 0; i < MAX_READERS; i++)
		if (readers[i].used && readers[i].lun == lun)
			return &readers[i];
	return NULL;
}

RESPONSECODE IFDHCreateChannelByName(DWORD Lun, LPSTR DeviceName)
{
	int i;
	const char *base = strrchr(DeviceName, '/');
	base = base ? base + 1 : DeviceName;
	for (i = 0; i < MAX_READERS && readers[i].used; i++)
		;
	if (i == MAX_READERS)
		return IFD_COMMUNICATION_ERROR;
	memset(&readers[i], 0, sizeof(readers[i]));
	readers[i].used = 1;
	readers[i].lun = Lun;
	readers[i].polling = 0x8B;
	if (strstr(base, "acr1251"))
		readers[i].model = ACR1251;
	else if (strstr(base, "acr122"))
		readers[i].model = ACR122;
	else
		readers[i].model = ACR1252;
	snprintf(readers[i].name, sizeof(readers[i].name), "%s", base);
	logLine(&readers[i], "reader ready");
	return IFD_SUCCESS;
}

RESPONSECODE IFDHCreateChannel(DWORD Lun, DWORD Channel)
{
	(void)Channel;
	return IFDHCreateChannelByName(Lun, "acr1252");
}

RESPONSECODE IFDHCloseChannel(DWORD Lun)
{
	struct reader *r = findReader(Lun);
	if (r)
		r->used = 0;
	return IFD_SUCCESS;
}

RESPONSECODE IFDHGetCapabilities(DWORD Lun, DWORD Tag, PDWORD Length, PUCHAR Value)
{
	(void)Lun;
	switch (Tag) {
	case TAG_IFD_SLOTS_NUMBER:
	case TAG_IFD_SIMULTANEOUS_ACCESS:
		*Length = 1;
		Value[0] = Tag == TAG_IFD_SLOTS_NUMBER ? 1 : MAX_READERS;
		return IFD_SUCCESS;
	case TAG_IFD_THREAD_SAFE:
	case TAG_IFD_SLOT_THREAD_SAFE:
		*Length = 1;
		Value[0] = 0;
		return IFD_SUCCESS;
	case TAG_IFD_ATR:
		*Length = 0;
		return IFD_SUCCESS;
	}
	return IFD_ERROR_TAG;
}

RESPONSECODE IFDHSetCapabilities(DWORD Lun, DWORD Tag, DWORD Length, PUCHAR Value)
{
	(void)Lun; (void)Tag; (void)Length; (void)Value;
	return IFD_NOT_SUPPORTED;
}

RESPONSECODE IFDHSetProtocolParameters(DWORD Lun, DWORD Protocol, UCHAR Flags, UCHAR PTS1,
	UCHAR PTS2, UCHAR PTS3)
{
	(void)Lun; (void)Protocol; (void)Flags; (void)PTS1; (void)PTS2; (void)PTS3;
	return IFD_NOT_SUPPORTED;
}

RESPONSECODE IFDHPowerICC(DWORD Lun, DWORD Action, PUCHAR Atr, PDWORD AtrLength)
{
	(void)Lun; (void)Action; (void)Atr;
	*AtrLength = 0;
	return IFD_ICC_NOT_PRESENT;
}

RESPONSECODE IFDHTransmitToICC(DWORD Lun, SCARD_IO_HEADER SendPci, PUCHAR TxBuffer,
	DWORD TxLength, PUCHAR RxBuffer, PDWORD RxLength, PSCARD_IO_HEADER RecvPci)
{
	(void)Lun; (void)SendPci; (void)TxBuffer; (void)TxLength; (void)RxBuffer; (void)RecvPci;
	*RxLength = 0;
	return IFD_ICC_NOT_PRESENT;
}

RESPONSECODE IFDHICCPresence(DWORD Lun)
{
	(void)Lun;
	return IFD_ICC_NOT_PRESENT;
}

/* ---- the phone's LLCP PDUs: byte0 = DSAP<<2 | PTYPE>>2, byte1 = (PTYPE&3)<<6 | SSAP ---- */

enum { SYMM = 0x00, CONNECT = 0x04, DISC = 0x05, CC = 0x06, DM = 0x07, I_PDU = 0x0C, RR = 0x0D };

static int pduType(const unsigned char *pdu, DWORD length)
{
	return length < 2 ? -1 : ((pdu[0] & 0x03) << 2) | (pdu[1] >> 6);
}

static DWORD pduHeader(unsigned char *out, int dsap, int type, int ssap)
{
	out[0] = (unsigned char)((dsap << 2) | (type >> 2));
	out[1] = (unsigned char)(((type & 0x03) << 6) | ssap);
	return 2;
}

/* Reads the phone's message (hex text) into out; returns its length, 0 when there is none. */
static DWORD readMessage(unsigned char *out, DWORD size)
{
	const char *path = getenv("READER_STANDIN_MESSAGE");
	FILE *file = path ? fopen(path, "r") : NULL;
	DWORD length = 0;
	int c, high = -1;
	if (!file)
		return 0;
	while ((c = fgetc(file)) != EOF && length < size) {
		int value;
		if (c >= '0' && c <= '9') value = c - '0';
		else if (c >= 'a' && c <= 'f') value = c - 'a' + 10;
		else if (c >= 'A' && c <= 'F') value = c - 'A' + 10;
		else continue;
		if (high < 0)
			high = value;
		else {
			out[length++] = (unsigned char)(high << 4 | value);
			high = -1;
		}
	}
	fclose(file);
	return length;
}

/* The phone as P2P target answers one LLCP PDU from the reader. */
static DWORD phoneAsTarget(struct reader *r, const unsigned char *pdu, DWORD length, unsigned char *out)
{
	int type = pduType(pdu, length), dsap = length ? pdu[0] >> 2 : 0, ssap = length > 1 ? pdu[1] & 0x3F : 0;
	switch (type) {
	case CONNECT:
		logLine(r, "phone: CONNECT to SAP %02X, answers CC", dsap);
		return pduHeader(out, ssap, CC, dsap);
	case DISC:
		logLine(r, "phone: DISC, answers DM");
		pduHeader(out, ssap, DM, dsap);
		out[2] = 0x00;
		return 3;
	case I_PDU:
		if (length >= 9 && pdu[3] == 0x10 && pdu[4] == 0x02) {
			static const unsigned char success[] = { 0x10, 0x81, 0x00, 0x00, 0x00, 0x00 };
			logBytes(r, "phone received NDEF:", pdu + 9, length - 9);
			pduHeader(out, ssap, I_PDU, dsap);
			out[2] = (unsigned char)(((pdu[2] >> 4) + 1) & 0x0F);
			memcpy(out + 3, success, sizeof(success));
			return 3 + sizeof(success);
		}
		break;
	}
	out[0] = out[1] = 0x00; /* SYMM, also the answer to SYMM and RR */
	return 2;
}

/* The phone as P2P initiator: its next ISO 18092 request, or 63 00 while it has nothing to send. */
static DWORD phoneRequest(struct reader *r, unsigned char *out)
{
	static const unsigned char atrRequest[] = { 0xD4, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66,
		0x77, 0x88, 0x99, 0xAA, 0x00, 0x00, 0x00, 0x32, 0x46, 0x66, 0x6D, 0x01, 0x01, 0x11, 0x03,
		0x02, 0x00, 0x13, 0x04, 0x01, 0x96 };
	DWORD length = 0;
	if (!r->initiatorPending) {
		out[0] = 0x63;
		out[1] = 0x00;
		return 2;
	}
	r->initiatorPending = 0;
	switch (r->initiatorStep) {
	case 1:
		memcpy(out, atrRequest, sizeof(atrRequest));
		length = sizeof(atrRequest);
		break;
	case 2:
		out[0] = 0xD4; out[1] = 0x06;
		length = 2 + pduHeader(out + 2, 0x04, CONNECT, 0x20);
		break;
	case 3:
		out[0] = 0xD4; out[1] = 0x06;
		length = readMessage(out + 12, MAX_PDU - 12);
		if (length == 0) {
			out[2] = out[3] = 0x00;
			length = 4;
			break;
		}
		pduHeader(out + 2, 0x04, I_PDU, 0x20);
		out[4] = (unsigned char)(r->initiatorNs++ << 4);
		out[5] = 0x10; out[6] = 0x02;
		out[7] = (unsigned char)(length >> 24); out[8] = (unsigned char)(length >> 16);
		out[9] = (unsigned char)(length >> 8); out[10] = (unsigned char)length;
		memmove(out + 11, out + 12, length);
		logBytes(r, "phone sends NDEF:", out + 11, length);
		length += 11;
		break;
	case 4:
		out[0] = 0xD4; out[1] = 0x06;
		length = 2 + pduHeader(out + 2, 0x04, DISC, 0x20);
		break;
	case 5:
		out[0] = 0xD4; out[1] = 0x0A; out[2] = 0x00;
		length = 3;
		break;
	}
	logBytes(r, "phone sends:", out, length);
	return length;
}

/* The reader's answer to the phone's last request: the phone goes on only after the right one. */
static void phoneAnswer(struct reader *r, unsigned char ins, const unsigned char *data, DWORD length)
{
	int right = 0, i;
	switch (r->initiatorStep) {
	case 1:
		for (i = 0; ins == 0x52 && i + 2 < (int)length; i++)
			right |= data[i] == 0x46 && data[i + 1] == 0x66 && data[i + 2] == 0x6D;
		break;
	case 2:
		right = ins == 0x53 && pduType(data, length) == CC;
		break;
	case 3:
		right = ins == 0x53 && (pduType(data, length) == SYMM
			|| (pduType(data, length) == I_PDU && length >= 5 && data[3] == 0x10 && data[4] == 0x81));
		break;
	case 4:
		right = ins == 0x53 && pduType(data, length) == DM;
		break;
	case 5:
		right = ins == 0x55;
		break;
	default:
		return;
	}
	if (!right) {
		logLine(r, "phone: unexpected answer, waits");
		return;
	}
	r->initiatorStep = r->initiatorStep == 5 ? 0 : r->initiatorStep + 1;
	r->initiatorPending = r->initiatorStep != 0;
	if (r->initiatorStep == 0)
		logLine(r, "phone: session released");
}

static DWORD acrEscape(struct reader *r, const unsigned char *in, DWORD inLength, unsigned char *out, int *ok)
{
	const unsigned char *data = in + 5;
	DWORD dataLength = inLength - 5, length = 0;
	unsigned char *reply = out + 5;
	*ok = 1;
	if (inLength < 5 || in[0] != 0xE0 || in[1] != 0x00 || in[2] != 0x00) {
		*ok = 0;
		return 0;
	}
	switch (in[3]) {
	case 0x18: {
		const char *firmware = r->model == ACR1251 ? "ACR1251U_V1.00" : "ACR1252U_V2.00";
		length = strlen(firmware);
		memcpy(reply, firmware, length);
		break;
	}
	case 0x23:
		if (in[4] >= 1 && dataLength >= 1) /* E0 00 00 23 01 S sets, E0 00 00 23 00 reads */
			r->polling = data[0];
		reply[0] = r->polling;
		length = 1;
		break;
	case 0x40:
		if (dataLength >= 1)
			r->mode = data[0];
		/* fall through: the reply echoes the data */
	case 0x41: case 0x59: case 0x51:
		memcpy(reply, data, dataLength);
		length = dataLength;
		if (in[3] == 0x51) {
			r->initiatorStep = 1;
			r->initiatorPending = 1;
			r->initiatorNs = 0;
			logLine(r, "phone: starts a session as P2P initiator");
		}
		break;
	case 0x42:
		if (r->mode == 0x08 && dataLength >= 21 && data[18] == 0x46 && data[19] == 0x66 && data[20] == 0x6D) {
			static const unsigned char atrResponse[] = { 0xD5, 0x01, 0xAA, 0x99, 0x88, 0x77, 0x66,
				0x55, 0x44, 0x33, 0x22, 0x11, 0x00, 0x00, 0x00, 0x0E, 0x32, 0x46, 0x66, 0x6D, 0x01,
				0x01, 0x11, 0x03, 0x02, 0x00, 0x13, 0x04, 0x01, 0x96 };
			memcpy(reply, atrResponse, sizeof(atrResponse));
			length = sizeof(atrResponse);
			logLine(r, "phone: activated as P2P target");
		} else {
			reply[0] = 0x63; reply[1] = 0x00;
			length = 2;
		}
		break;
	case 0x43:
		reply[0] = 0xD5; reply[1] = 0x07;
		length = 2 + phoneAsTarget(r, data, dataLength, reply + 2);
		break;
	case 0x44: case 0x45:
		reply[0] = 0xD5; reply[1] = in[3] == 0x44 ? 0x09 : 0x0B;
		reply[2] = dataLength >= 2 ? data[1] : 0x00;
		length = 3;
		break;
	case 0x58:
		length = phoneRequest(r, reply);
		break;
	case 0x52: case 0x53: case 0x55:
		phoneAnswer(r, in[3], data, dataLength);
		/* fall through */
	case 0x54: case 0x56: case 0x57: case 0x64:
		reply[0] = 0x90; reply[1] = 0x00;
		length = 2;
		break;
	case 0x60: {
		unsigned char *memory = dataLength >= 2 && data[1] == 0x03 ? r->felica
			: dataLength >= 2 && data[1] == 0x01 ? r->ultralight : NULL;
		DWORD size = memory == r->felica ? sizeof(r->felica) : sizeof(r->ultralight);
		DWORD offset = dataLength >= 3 ? data[2] : 0, count = dataLength >= 4 ? data[3] : 0;
		if (!memory || dataLength < 4 || offset + count > size
			|| (data[0] == 0x01 && dataLength < 4 + count)) {
			reply[0] = 0x63; reply[1] = 0x00;
			length = 2;
		} else if (data[0] == 0x01) {
			memcpy(memory + offset, data + 4, count);
			reply[0] = (unsigned char)count; reply[1] = 0x90; reply[2] = 0x00;
			length = 3;
		} else {
			memcpy(reply, memory + offset, count);
			length = count;
		}
		break;
	}
	default:
		*ok = 0;
		return 0;
	}
	out[0] = 0xE1; out[1] = out[2] = out[3] = 0x00;
	out[4] = (unsigned char)length;
	return 5 + length;
}

/* ---- ACR122U: the phone reads the emulated NFC Forum Type 4 tag ---- */

static void tagNextApdu(struct reader *r)
{
	static const unsigned char selectApplication[] = { 0x00, 0xA4, 0x04, 0x00, 0x07, 0xD2, 0x76,
		0x00, 0x00, 0x85, 0x01, 0x01, 0x00 };
	static const unsigned char selectCc[] = { 0x00, 0xA4, 0x00, 0x0C, 0x02, 0xE1, 0x03 };
	static const unsigned char selectNdef[] = { 0x00, 0xA4, 0x00, 0x0C, 0x02, 0xE1, 0x04 };
	int offset = 0, count = 0;
	switch (r->tagStep) {
	case 0: memcpy(r->tagApdu, selectApplication, sizeof(selectApplication)); r->tagApduLength = sizeof(selectApplication); return;
	case 1: memcpy(r->tagApdu, selectCc, sizeof(selectCc)); r->tagApduLength = sizeof(selectCc); return;
	case 2: count = 0x0F; break;
	case 3: memcpy(r->tagApdu, selectNdef, sizeof(selectNdef)); r->tagApduLength = sizeof(selectNdef); return;
	case 4: count = 2; break;
	default:
		offset = 2 + r->tagRead;
		count = r->tagLength - r->tagRead < r->tagLe ? r->tagLength - r->tagRead : r->tagLe;
	}
	r->tagApdu[0] = 0x00; r->tagApdu[1] = 0xB0;
	r->tagApdu[2] = (unsigned char)(offset >> 8); r->tagApdu[3] = (unsigned char)offset;
	r->tagApdu[4] = (unsigned char)count;
	r->tagApduLength = 5;
}

static void tagAnswer(struct reader *r, const unsigned char *rapdu, DWORD length)
{
	DWORD body = length >= 2 ? length - 2 : 0;
	if (r->tagLeft)
		return;
	logBytes(r, "phone received R-APDU:", rapdu, length);
	if (length < 2 || rapdu[length - 2] != 0x90 || rapdu[length - 1] != 0x00) {
		logLine(r, "phone: status is not 90 00, leaves");
		r->tagLeft = 1;
		return;
	}
	if (r->tagStep == 2 && body >= 5)
		r->tagLe = rapdu[3] << 8 | rapdu[4];
	if (r->tagStep == 4 && body >= 2)
		r->tagLength = rapdu[0] << 8 | rapdu[1];
	if (r->tagStep >= 5 && r->tagRead + body <= sizeof(r->tagNdef)) {
		memcpy(r->tagNdef + r->tagRead, rapdu, body);
		r->tagRead += body;
	}
	if (r->tagLe <= 0)
		r->tagLe = 0xFF;
	r->tagStep++;
	if (r->tagStep >= 5 && (r->tagRead >= r->tagLength || (r->tagStep > 5 && body == 0))) {
		logBytes(r, "phone read NDEF:", r->tagNdef, r->tagRead);
		r->tagLeft = 1;
		return;
	}
	tagNextApdu(r);
}

static DWORD acr122(struct reader *r, const unsigned char *in, DWORD inLength, unsigned char *out, int *ok)
{
	const unsigned char *data = in + 7;
	DWORD dataLength = inLength - 7, length = 0, i;
	*ok = 1;
	if (inLength >= 5 && in[0] == 0xFF && in[1] == 0x00 && in[2] == 0x51) {
		out[0] = 0x90; out[1] = in[3];
		return 2;
	}
	if (inLength >= 5 && in[0] == 0xFF && in[1] == 0x00 && in[2] == 0x40) {
		unsigned char state = in[3];
		if (state & 0x04)
			r->led = (unsigned char)((r->led & ~0x01) | (state & 0x01));
		if (state & 0x08)
			r->led = (unsigned char)((r->led & ~0x02) | (state & 0x02));
		out[0] = 0x90; out[1] = r->led;
		return 2;
	}
	if (inLength < 7 || in[0] != 0xFF || in[1] != 0x00 || in[2] != 0x00 || in[3] != 0x00 || in[5] != 0xD4) {
		*ok = 0;
		return 0;
	}
	out[0] = 0xD5;
	out[1] = (unsigned char)(in[6] + 1);
	length = 2;
	switch (in[6]) {
	case 0x06:
		for (i = 0; i + 1 < dataLength; i += 2)
			out[length++] = r->registers[data[i] << 8 | data[i + 1]];
		break;
	case 0x08:
		for (i = 0; i + 2 < dataLength; i += 3)
			r->registers[data[i] << 8 | data[i + 1]] = data[i + 2];
		break;
	case 0x12:
		break;
	case 0x52: case 0x8E:
		if (in[6] == 0x8E)
			tagAnswer(r, data, dataLength);
		out[length++] = 0x00;
		break;
	case 0x8C:
		if (dataLength < 1 || !(data[0] & 0x04))
			return 0;
		r->tagStep = 0; r->tagLeft = 0; r->tagLe = 0; r->tagRead = 0; r->tagLength = 0;
		tagNextApdu(r);
		logLine(r, "phone: activates the emulated tag");
		out[length++] = 0x08; out[length++] = 0xE0; out[length++] = 0x80;
		break;
	case 0x86:
		if (r->tagLeft) {
			out[length++] = 0x29;
		} else {
			out[length++] = 0x00;
			memcpy(out + length, r->tagApdu, r->tagApduLength);
			length += r->tagApduLength;
			logBytes(r, "phone sends C-APDU:", r->tagApdu, r->tagApduLength);
		}
		break;
	default:
		*ok = 0;
		return 0;
	}
	out[length++] = 0x90;
	out[length++] = 0x00;
	return length;
}

RESPONSECODE IFDHControl(DWORD Lun, DWORD dwControlCode, PUCHAR TxBuffer, DWORD TxLength,
	PUCHAR RxBuffer, DWORD RxLength, LPDWORD pdwBytesReturned)
{
	unsigned char out[MAX_PDU + 64];
	DWORD length;
	int ok;
	struct reader *r;
	*pdwBytesReturned = 0;
	pthread_mutex_lock(&lock);
	r = findReader(Lun);
	if (!r) {
		pthread_mutex_unlock(&lock);
		return IFD_NO_SUCH_DEVICE;
	}
	logBytes(r, "<<", TxBuffer, TxLength);
	(void)dwControlCode;
	length = r->model == ACR122 ? acr122(r, TxBuffer, TxLength, out, &ok)
		: acrEscape(r, TxBuffer, TxLength, out, &ok);
	if (!ok || length > RxLength) {
		logLine(r, "!! command refused");
		pthread_mutex_unlock(&lock);
		return IFD_COMMUNICATION_ERROR;
	}
	memcpy(RxBuffer, out, length);
	*pdwBytesReturned = length;
	logBytes(r, ">>", out, length);
	pthread_mutex_unlock(&lock);
	return IFD_SUCCESS;
}
