/*
 * Stand-in for the board's native driver library api_android: the native methods of
 * com.lorbezo.API.LorbezoNative that the Java code calls. The UART is real: it opens a tty and sets
 * it up with termios (a socat pty pair stands in for the cable). The board's GPIO, I2C, SPI, CAN,
 * RS-485 door boards and RTC alarm are kept in memory, following the rules of the board's drivers:
 * I2C buses /dev/i2c-<n>, SPI devices /dev/spidev<b>.<c>, CAN links can<n>, serial ports that are
 * ttys; any other device fails.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_com_lorbezo_API_LorbezoNative_##name

/* '#' in a pattern stands for one or more digits: "/dev/i2c-#" matches "/dev/i2c-1" */
static int matches(const char *s, const char *pattern)
{
    while (*pattern) {
        if (*pattern == '#') {
            if (*s < '0' || *s > '9')
                return 0;
            while (*s >= '0' && *s <= '9')
                s++;
            pattern++;
        } else if (*s++ != *pattern++) {
            return 0;
        }
    }
    return *s == 0;
}

static int path_matches(JNIEnv *env, jstring path, const char *pattern)
{
    if (path == NULL)
        return 0;
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = matches(s, pattern);
    (*env)->ReleaseStringUTFChars(env, path, s);
    return ok;
}

/* ---------------- GPIO: the sysfs rules, pins kept in memory ---------------- */

#define MAX_PINS 64
static const char *EDGES[] = {"none", "rising", "falling", "both"};

struct pin {
    int number;     /* 0: free slot */
    int direction;  /* 0 in, 1 out */
    int value;
    int edge;       /* index in EDGES */
    int count;      /* events since gpioPollStart */
    jobject callback;
};
static struct pin pins[MAX_PINS];

static struct pin *find_pin(int number)
{
    for (int i = 0; i < MAX_PINS; i++)
        if (pins[i].number == number)
            return &pins[i];
    return NULL;
}

static struct pin *exported(int number)
{
    return number > 0 ? find_pin(number) : NULL;
}

JNIEXPORT jint JNICALL FN(gpioExport)(JNIEnv *env, jobject self, jint number)
{
    struct pin *p;
    if (number <= 0 || exported(number) || (p = find_pin(0)) == NULL)
        return -1;
    memset(p, 0, sizeof(*p));
    p->number = number;
    return 0;
}

JNIEXPORT jint JNICALL FN(gpioUnexport)(JNIEnv *env, jobject self, jint number)
{
    struct pin *p = exported(number);
    if (p == NULL)
        return -1;
    if (p->callback)
        (*env)->DeleteGlobalRef(env, p->callback);
    memset(p, 0, sizeof(*p));
    return 0;
}

JNIEXPORT jint JNICALL FN(gpioDirection)(JNIEnv *env, jobject self, jint number, jint direction)
{
    struct pin *p = exported(number);
    if (p == NULL || (direction != 0 && direction != 1))
        return -1;
    p->direction = direction;
    return 0;
}

JNIEXPORT jint JNICALL FN(gpioRead)(JNIEnv *env, jobject self, jint number)
{
    struct pin *p = exported(number);
    return p ? p->value : -1;
}

/* Calls IGpioEventsCallback.onEventsCallback(count, time_ms, time_iso) */
static void gpio_event(JNIEnv *env, struct pin *p)
{
    struct timespec mono, wall;
    struct tm tm;
    char iso[40];
    clock_gettime(CLOCK_MONOTONIC, &mono);
    clock_gettime(CLOCK_REALTIME, &wall);
    gmtime_r(&wall.tv_sec, &tm);
    size_t n = strftime(iso, sizeof(iso), "%Y-%m-%dT%H:%M:%S", &tm);
    snprintf(iso + n, sizeof(iso) - n, ".%03ldZ", wall.tv_nsec / 1000000);
    jint ms = (jint)((mono.tv_sec * 1000LL + mono.tv_nsec / 1000000) & 0x7fffffff);

    jclass cls = (*env)->GetObjectClass(env, p->callback);
    jmethodID m = (*env)->GetMethodID(env, cls, "onEventsCallback", "(IILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, p->callback, m, ++p->count, ms, (*env)->NewStringUTF(env, iso));
}

JNIEXPORT jint JNICALL FN(gpioWrite)(JNIEnv *env, jobject self, jint number, jint value)
{
    struct pin *p = exported(number);
    if (p == NULL || p->direction != 1)
        return -1;
    int old = p->value;
    p->value = value ? 1 : 0;
    if (p->callback && old != p->value) {
        int rising = p->value == 1;
        if (p->edge == 3 || (p->edge == 1 && rising) || (p->edge == 2 && !rising))
            gpio_event(env, p);
    }
    return 0;
}

JNIEXPORT jint JNICALL FN(gpioSetEdge)(JNIEnv *env, jobject self, jint number, jstring edge)
{
    struct pin *p = exported(number);
    if (p == NULL || edge == NULL)
        return -1;
    const char *s = (*env)->GetStringUTFChars(env, edge, NULL);
    int found = -1;
    for (int i = 0; i < 4; i++)
        if (strcmp(s, EDGES[i]) == 0)
            found = i;
    (*env)->ReleaseStringUTFChars(env, edge, s);
    if (found < 0)
        return -1;
    p->edge = found;
    return 0;
}

JNIEXPORT jstring JNICALL FN(gpioGetEdge)(JNIEnv *env, jobject self, jint number)
{
    struct pin *p = exported(number);
    char buf[16] = "";
    if (p)
        snprintf(buf, sizeof(buf), "%s\n", EDGES[p->edge]);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jint JNICALL FN(gpioPollStart)(JNIEnv *env, jobject self, jint number, jint timeout, jobject callback)
{
    struct pin *p = exported(number);
    if (p == NULL || callback == NULL)
        return -1;
    if (p->callback)
        (*env)->DeleteGlobalRef(env, p->callback);
    p->callback = (*env)->NewGlobalRef(env, callback);
    p->count = 0;
    return 0;
}

JNIEXPORT void JNICALL FN(gpioPollStop)(JNIEnv *env, jobject self, jint number)
{
    struct pin *p = exported(number);
    if (p && p->callback) {
        (*env)->DeleteGlobalRef(env, p->callback);
        p->callback = NULL;
    }
}

/* ---------------- I2C: every device address holds 256 registers ---------------- */

static int i2c_open;
static jbyte i2c_regs[128][256];

static int i2c_range(jint addr, jint reg, jint len)
{
    return i2c_open && addr >= 0 && addr < 128 && reg >= 0 && len >= 0 && reg + len <= 256;
}

JNIEXPORT jboolean JNICALL FN(i2cOpen)(JNIEnv *env, jobject self, jstring path)
{
    i2c_open = path_matches(env, path, "/dev/i2c-#");
    return i2c_open;
}

JNIEXPORT jint JNICALL FN(i2cWrite)(JNIEnv *env, jobject self, jint addr, jint reg, jbyteArray data)
{
    jint len = data ? (*env)->GetArrayLength(env, data) : 0;
    if (!i2c_range(addr, reg, len))
        return -1;
    (*env)->GetByteArrayRegion(env, data, 0, len, &i2c_regs[addr][reg]);
    return len;
}

JNIEXPORT jbyteArray JNICALL FN(i2cRead)(JNIEnv *env, jobject self, jint addr, jint reg, jint len)
{
    if (!i2c_range(addr, reg, len))
        return NULL;
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, &i2c_regs[addr][reg]);
    return out;
}

JNIEXPORT void JNICALL FN(i2cClose)(JNIEnv *env, jobject self)
{
    i2c_open = 0;
}

/* ---------------- SPI: MISO tied to MOSI ---------------- */

static int spi_open;
static jbyte spi_last[4096];
static jint spi_last_len;

JNIEXPORT jboolean JNICALL FN(spiOpen)(JNIEnv *env, jobject self, jstring path, jint mode, jint speed, jint bits)
{
    spi_open = path_matches(env, path, "/dev/spidev#.#");
    return spi_open;
}

static jint spi_send(JNIEnv *env, jbyteArray data)
{
    jint len = (*env)->GetArrayLength(env, data);
    if (len > (jint)sizeof(spi_last))
        len = sizeof(spi_last);
    (*env)->GetByteArrayRegion(env, data, 0, len, spi_last);
    spi_last_len = len;
    return len;
}

/* The first len bytes of what was last sent, zero beyond it */
static jbyteArray spi_received(JNIEnv *env, jint len)
{
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len < spi_last_len ? len : spi_last_len, spi_last);
    return out;
}

JNIEXPORT jint JNICALL FN(spiWrite)(JNIEnv *env, jobject self, jbyteArray data)
{
    return spi_open && data ? spi_send(env, data) : -1;
}

JNIEXPORT jbyteArray JNICALL FN(spiRead)(JNIEnv *env, jobject self, jint len)
{
    return spi_open && len >= 0 ? spi_received(env, len) : NULL;
}

JNIEXPORT jbyteArray JNICALL FN(spiTransfer)(JNIEnv *env, jobject self, jbyteArray write, jint delay,
                                             jint speed, jint bits, jint len)
{
    if (!spi_open || write == NULL || len < 0)
        return NULL;
    spi_send(env, write);
    return spi_received(env, len);
}

JNIEXPORT void JNICALL FN(spiClose)(JNIEnv *env, jobject self)
{
    spi_open = 0;
}

/* ---------------- CAN: the open link in loopback ---------------- */

#define CAN_QUEUE 64
struct frame {
    jlong id;
    jint len;
    jbyte data[64];
};
static struct frame can_queue[CAN_QUEUE];
static int can_head, can_count;
static char can_link[32];

JNIEXPORT jboolean JNICALL FN(canOpen)(JNIEnv *env, jobject self, jstring name)
{
    if (!path_matches(env, name, "can#"))
        return JNI_FALSE;
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(can_link, sizeof(can_link), "%s", s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    can_head = can_count = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(canWrite)(JNIEnv *env, jobject self, jlong id, jbyteArray data)
{
    jint len = data ? (*env)->GetArrayLength(env, data) : 0;
    if (!can_link[0] || len > 64 || can_count == CAN_QUEUE)
        return JNI_FALSE;
    struct frame *f = &can_queue[(can_head + can_count++) % CAN_QUEUE];
    f->id = id;
    f->len = len;
    if (len)
        (*env)->GetByteArrayRegion(env, data, 0, len, f->data);
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL FN(canRead)(JNIEnv *env, jobject self)
{
    if (!can_link[0] || can_count == 0)
        return NULL;
    struct frame *f = &can_queue[can_head];
    can_head = (can_head + 1) % CAN_QUEUE;
    can_count--;
    jbyteArray data = (*env)->NewByteArray(env, f->len);
    (*env)->SetByteArrayRegion(env, data, 0, f->len, f->data);
    jclass cls = (*env)->FindClass(env, "com/lorbezo/API/util/CanResponseBean");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(JI[B)V");
    return (*env)->NewObject(env, cls, ctor, f->id, f->len, data);
}

JNIEXPORT void JNICALL FN(canClose)(JNIEnv *env, jobject self, jstring name)
{
    if (name == NULL)
        return;
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    if (strcmp(s, can_link) == 0)
        can_link[0] = 0;
    (*env)->ReleaseStringUTFChars(env, name, s);
}

/* ---------------- RS-485 door boards on a serial bus ---------------- */

static int rs485_fd = -1;
static unsigned char doors[256][256];  /* [board][door]: 1 open */

static int door_range(jint board, jint door)
{
    return rs485_fd >= 0 && board >= 0 && board < 256 && door >= 0 && door < 256;
}

JNIEXPORT void JNICALL FN(uart485Close)(JNIEnv *env, jobject self)
{
    if (rs485_fd >= 0)
        close(rs485_fd);
    rs485_fd = -1;
}

JNIEXPORT jboolean JNICALL FN(uart485Init)(JNIEnv *env, jobject self, jstring path, jintArray param)
{
    FN(uart485Close)(env, self);
    if (path == NULL)
        return JNI_FALSE;
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(s, O_RDWR | O_NOCTTY | O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, path, s);
    if (fd >= 0 && !isatty(fd)) {
        close(fd);
        fd = -1;
    }
    rs485_fd = fd;
    return fd >= 0;
}

JNIEXPORT jboolean JNICALL FN(uart485OpenDoor)(JNIEnv *env, jobject self, jint board, jint door)
{
    if (!door_range(board, door))
        return JNI_FALSE;
    doors[board][door] = 1;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(uart485ReadDoor)(JNIEnv *env, jobject self, jint board, jint door)
{
    return door_range(board, door) ? doors[board][door] : -1;
}

/* ---------------- RTC alarm ---------------- */

static int alarm_day, alarm_hour, alarm_minute, alarm_enabled;

/* SystemControl passes (day of month, hour, minute); -2 is getRtcError's "set alarm" code */
JNIEXPORT jint JNICALL FN(rtcAlarmSet)(JNIEnv *env, jobject self, jint day, jint hour, jint minute)
{
    if (day < 1 || day > 31 || hour < 0 || hour > 23 || minute < 0 || minute > 59)
        return -2;
    alarm_day = day;
    alarm_hour = hour;
    alarm_minute = minute;
    return 0;
}

JNIEXPORT jint JNICALL FN(rtcAlarmEnable)(JNIEnv *env, jobject self, jint enable)
{
    alarm_enabled = enable != 0;
    return 0;
}

/* ---------------- UART: a real tty ---------------- */

static speed_t baud_constant(jint baud)
{
    static const struct { jint baud; speed_t speed; } table[] = {
        {1200, B1200}, {2400, B2400}, {4800, B4800}, {9600, B9600}, {19200, B19200},
        {38400, B38400}, {57600, B57600}, {115200, B115200}, {230400, B230400},
        {460800, B460800}, {921600, B921600}, {1500000, B1500000}, {3000000, B3000000},
    };
    for (unsigned i = 0; i < sizeof(table) / sizeof(table[0]); i++)
        if (table[i].baud == baud)
            return table[i].speed;
    return 0;
}

static int set_termios(int fd, jint baud, jint bits, jint stop, jint parity, jint flowctl, jint vmin, jint vtime)
{
    static const tcflag_t sizes[] = {CS5, CS6, CS7, CS8};
    struct termios t;
    speed_t speed = baud_constant(baud);
    if (!speed || bits < 5 || bits > 8 || (stop != 1 && stop != 2) || parity < 0 || parity > 2
        || vmin < 0 || vmin > 255 || vtime < 0 || vtime > 255 || tcgetattr(fd, &t) != 0)
        return -1;
    cfmakeraw(&t);
    cfsetispeed(&t, speed);
    cfsetospeed(&t, speed);
    t.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD | CRTSCTS);
    t.c_cflag |= CLOCAL | CREAD | sizes[bits - 5];
    if (stop == 2)
        t.c_cflag |= CSTOPB;
    if (parity)
        t.c_cflag |= PARENB | (parity == 1 ? PARODD : 0);
    if (flowctl)
        t.c_cflag |= CRTSCTS;
    t.c_cc[VMIN] = vmin;
    t.c_cc[VTIME] = vtime;
    if (tcsetattr(fd, TCSANOW, &t) != 0)
        return -1;
    return tcflush(fd, TCIOFLUSH);
}

JNIEXPORT jobject JNICALL FN(uartOpenAdvance)(JNIEnv *env, jobject self, jstring path, jint baud, jint bits,
                                              jint stop, jint parity, jint flowctl, jint vmin, jint vtime)
{
    if (path == NULL)
        return NULL;
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(s, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, path, s);
    if (fd < 0)
        return NULL;
    if (set_termios(fd, baud, bits, stop, parity, flowctl, vmin, vtime) != 0) {
        close(fd);
        return NULL;
    }
    jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject fdObject = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetIntField(env, fdObject, (*env)->GetFieldID(env, cls, "fd", "I"), fd);
    return fdObject;
}

/* Closes the descriptor in this object's mFd once; the streams over it then have nothing to close */
JNIEXPORT void JNICALL FN(uartClose)(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jobject fdObject = (*env)->GetObjectField(env, self,
            (*env)->GetFieldID(env, cls, "mFd", "Ljava/io/FileDescriptor;"));
    if (fdObject == NULL)
        return;
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, fdObject), "fd", "I");
    int fd = (*env)->GetIntField(env, fdObject, field);
    if (fd >= 0) {
        close(fd);
        (*env)->SetIntField(env, fdObject, field, -1);
    }
}
