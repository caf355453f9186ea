/*
 * Builds the app's update history by merging a fixed in-code list of releases with a JSON payload
 * cached from the server, keyed by version code so that a cached entry replaces the built-in entry
 * with the same code. saveServerPayload stores the raw payload through Prefs, and only if it
 * parses as a JSON object with a "history" or "versionCode" key. getHistory reads that cache back
 * on every call, parses it with parseServerJson and returns the merged entries sorted newest
 * first. getCurrentReleaseDate searches that merged list, and the cached string is the only state
 * shared between calls.
 */
package com.solrivex.cast;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateHistoryStore {

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private UpdateHistoryStore() {}

    /**
     * One release in the history. The constructor stores the given changes list itself rather than
     * a copy.
     */
    public static final class HistoryEntry {
        public final long versionCode;
        public final String versionName;
        public final String date;
        public final String title;
        public final List<String> changes;

        public HistoryEntry(long versionCode, String versionName, String date, String title,
                     List<String> changes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.date = date;
            this.title = title;
            this.changes = changes;
        }
    }

    /**
     * Returns without doing anything on a null context or a null or blank payload. A parse failure
     * is swallowed, so invalid JSON leaves the previous cache unchanged.
     */
    public static void saveServerPayload(Context context, String json) {
        if (context == null || json == null || json.trim().isEmpty()) return;
        try {
            JSONObject o = new JSONObject(json);
            // Both keys are accepted because parseServerJson understands a "history" list and a
            // single top-level release. The raw string is stored, not the parsed object, so it is
            // parsed again on each read.
            if (o.has("history") || o.has("versionCode")) {
                Prefs.setCachedUpdateHistoryJson(context, json);
            }
        } catch (Exception ignored) {}
    }

    /** Trả về toàn bộ lịch sử từ mới -> cũ (dữ liệu app + cache server nếu có). */
    public static List<HistoryEntry> getHistory(Context context) {
        // Key = versionCode: dữ liệu trên server ưu tiên ghi đè bản dựng sẵn.
        Map<Long, HistoryEntry> byCode = new LinkedHashMap<>();
        // Built-in entries go in first, so a later put with the same version code replaces them.
        // Insertion order does not matter because the list is sorted afterwards.
        for (HistoryEntry e : getBuiltInEntries()) byCode.put(e.versionCode, e);

        // With a null context the cache is skipped and only the built-in entries are returned.
        if (context != null) {
            String cached = Prefs.getCachedUpdateHistoryJson(context);
            if (cached != null && !cached.trim().isEmpty()) {
                // For example, a cached entry with versionCode 7 replaces the whole built-in 3.4
                // entry, including its change lines.
                for (HistoryEntry e : parseServerJson(cached)) byCode.put(e.versionCode, e);
            }
        }
        List<HistoryEntry> list = new ArrayList<>(byCode.values());
        // Sorts by versionCode descending, so codes 1 to 8 come out as 8, 7, … 1. Ties cannot
        // occur because the map key is the version code.
        Collections.sort(list, new Comparator<HistoryEntry>() {
            @Override
            public int compare(HistoryEntry a, HistoryEntry b) {
                return Long.compare(b.versionCode, a.versionCode); // mới -> cũ
            }
        });
        return list;
    }

    /** Ngày phát hành của phiên bản đang cài. */
    public static String getCurrentReleaseDate(Context context, long currentVersionCode) {
        // Version codes are unique after merging, so at most one entry can match. A matching entry
        // with an empty date is skipped rather than returned. Each call re-reads and re-parses the
        // cache through getHistory.
        for (HistoryEntry e : getHistory(context)) {
            if (e.versionCode == currentVersionCode && e.date != null && !e.date.isEmpty()) {
                return e.date;
            }
        }
        // Fixed fallback, used when the installed code is missing from both sources or its date is
        // empty.
        return "17/11/2026";
    }

    /**
     * Entries are appended one by one inside the try block. If parsing fails partway, the entries
     * read so far are still returned, and unparseable input gives an empty list.
     */
    private static List<HistoryEntry> parseServerJson(String json) {
        List<HistoryEntry> out = new ArrayList<>();
        try {
            JSONObject o = new JSONObject(json);
            JSONArray hist = o.optJSONArray("history");
            // A missing or empty "history" array falls through to the single-release form below,
            // provided a top-level versionCode exists.
            if (hist != null && hist.length() > 0) {
                for (int i = 0; i < hist.length(); i++) {
                    JSONObject it = hist.optJSONObject(i);
                    if (it == null) continue;
                    // A missing or non-numeric versionCode yields 0, and such items are dropped by
                    // the vc > 0 check below.
                    long vc = it.optLong("versionCode", 0);
                    // The version name defaults to the code as text. For example,
                    // {"versionCode":9} gives versionName "9", and the default title is then built
                    // from "9".
                    String vn = it.optString("versionName", vc > 0 ? String.valueOf(vc) : "");
                    String date = it.optString("date", "");
                    String title = it.optString("title", "Cập nhật phiên bản v" + vn);
                    List<String> changes = new ArrayList<>();
                    JSONArray ch = it.optJSONArray("changes");
                    if (ch != null) {
                        for (int j = 0; j < ch.length(); j++) {
                            // Change lines are trimmed, and blank or non-string-empty items are
                            // left out.
                            String line = ch.optString(j, "").trim();
                            if (!line.isEmpty()) changes.add(line);
                        }
                    }
                    // Items with no positive version code are skipped, but parsing continues with
                    // the next item.
                    if (vc > 0) out.add(new HistoryEntry(vc, vn, date, title, changes));
                }
            } else if (o.has("versionCode")) {
                // In the single-release form, the "releaseDate" and "changelog" keys are read
                // instead of "date" and "changes".
                long vc = o.optLong("versionCode", 0);
                String vn = o.optString("versionName", String.valueOf(vc));
                String date = o.optString("releaseDate", "");
                String changelog = o.optString("changelog", "");
                List<String> changes = new ArrayList<>();
                // The whole changelog string becomes a single change line; it is not split.
                if (!changelog.isEmpty()) changes.add(changelog);
                // Single-release entries always get a generated title built from the version name.
                if (vc > 0) out.add(new HistoryEntry(vc, vn, date, "Phiên bản v" + vn, changes));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Creates new lists on each call, so a caller modifying a returned entry's changes does not
     * affect later calls. The entries are written newest first, but getHistory sorts them anyway.
     */
    private static List<HistoryEntry> getBuiltInEntries() {
        List<HistoryEntry> list = new ArrayList<>();

        List<String> v8 = new ArrayList<>();
        v8.add("Tối ưu tốc độ ghép nối mã QR giữa điện thoại, máy tính và màn hình TV / máy chiếu");
        v8.add("Hỗ trợ kết nối tương thích liền mạch cho cả các thiết bị TV đang dùng phiên bản trước");
        v8.add("Cải thiện tốc độ kiểm tra và tự động tải bản cập nhật ứng dụng mới qua mạng Wi-Fi");
        v8.add("Đồng bộ thông tin phiên bản với trang Tải Ứng Dụng dành cho thành viên trên appcast.example");
        list.add(new HistoryEntry(8, "3.5", "19/11/2026", "Tăng Tốc Kết Nối Mã QR & Nâng Cấp Tự Động Cập Nhật Trên TV", v8));

        List<String> v7 = new ArrayList<>();
        v7.add("Bổ sung bảng Tùy chỉnh phụ đề đầy đủ: Phông chữ, Màu sắc, Cỡ chữ, Vị trí, Viền chữ, Độ trễ, Dịch tự động 108 ngôn ngữ và Thuyết minh thông minh");
        v7.add("Nâng cấp hiển thị phụ đề song ngữ Việt - Anh sắc nét: hỗ trợ đảo vị trí 2 dòng, thanh phân cách và tự ngắt dòng cân đối dễ đọc từ xa");
        v7.add("Đồng bộ cài đặt phụ đề tức thì hai chiều giữa điện thoại điều khiển và màn hình TV");
        v7.add("Hỗ trợ dùng phím điều hướng và nút Quay lại trên remote TV để đóng mở nhanh bảng tùy chỉnh phụ đề");
        list.add(new HistoryEntry(7, "3.4", "17/11/2026", "Tùy Chỉnh Phụ Đề Toàn Diện, Phụ Đề Song Ngữ & Thuyết Minh Đa Ngôn Ngữ", v7));

        List<String> v6 = new ArrayList<>();
        v6.add("Làm phẳng các thẻ chức năng bên trong bảng Cài đặt giúp giao diện thanh thoát và hiện đại hơn");
        v6.add("Loại bỏ khung viền màu cam mặc định khi di chuyển chọn mục bằng remote trên máy chiếu và TV");
        v6.add("Nâng cấp hiệu ứng sáng nổi bật cho nút đang được chọn trên màn hình trình chiếu");
        v6.add("Căn chỉnh lại khoảng cách giữa biểu trưng và tên ứng dụng cân đối trên mọi dòng TV và máy chiếu");
        list.add(new HistoryEntry(6, "3.3", "16/11/2026", "Tối Ưu Giao Diện Cài Đặt & Điều Khiển Bằng Remote Trên Máy Chiếu", v6));

        List<String> v5 = new ArrayList<>();
        v5.add("Nâng cấp trình phát phim 4K 60fps HDR cho hình ảnh sắc nét và chuyển động mượt mà trên màn hình lớn");
        v5.add("Tự động nhận biết sự cố luồng phát và hiển thị bảng thông báo hướng dẫn rõ ràng trên màn hình");
        v5.add("Tối ưu hiệu năng hiển thị trong lúc đang phát phim giúp thiết bị hoạt động mát và ổn định hơn");
        v5.add("Ẩn các nút không cần thiết trên màn hình TV và thu gọn nút Ngắt kết nối thành biểu tượng tinh tế");
        v5.add("Bổ sung hiệu ứng chuyển cảnh êm ái từ màn hình chờ quét mã QR sang màn hình chiếu phim");
        v5.add("Thiết kế lại nút Quay lại và nút Đóng trong bảng Cài đặt theo phong cách biểu tượng tối giản");
        list.add(new HistoryEntry(5, "3.2", "16/11/2026", "Phát Phim 4K HDR 60fps Siêu Mượt & Tối Ưu Hiệu Năng TV", v5));

        List<String> v4 = new ArrayList<>();
        v4.add("Làm mượt hiệu ứng vòng xoay kết nối trên màn hình khởi động ứng dụng");
        v4.add("Tối giản giao diện màn hình chờ khi sử dụng trực tiếp trên ứng dụng TV");
        v4.add("Hiển thị ảnh áp phích của bộ phim đang xem trong lúc nạp dữ liệu phát");
        v4.add("Chuẩn hóa tên gọi mục Cài đặt và câu từ thân thiện với trải nghiệm xem phim gia đình");
        v4.add("Đồng bộ hiệu ứng nền kính mờ trong suốt sang trọng trên toàn bộ các bảng điều khiển");
        v4.add("Bổ sung mục xem thông tin các tính năng mới ngay trong phần Cài đặt của TV");
        list.add(new HistoryEntry(4, "3.1", "15/11/2026", "Nâng Cấp Giao Diện Rạp Phim & Bảng Cài Đặt Kính Mờ", v4));

        List<String> v3 = new ArrayList<>();
        v3.add("Thiết kế lại giao diện điều khiển khi xem phim với thanh thông tin phía trên, cụm nút nhanh bên trái và thanh thời gian phía dưới");
        v3.add("Mở rộng khung hiển thị trạng thái kết nối rõ ràng hơn trên màn hình khởi động");
        v3.add("Kết nối nút Cài đặt ngay trên màn hình phát phim để mở nhanh bảng tùy chỉnh bằng remote TV");
        list.add(new HistoryEntry(3, "3.0", "15/11/2026", "Giao Diện Điều Khiển Trình Phát Mới & Menu Cài Đặt Nhanh", v3));

        List<String> v2 = new ArrayList<>();
        v2.add("Bổ sung màn hình khởi động rạp phim cùng bảng điều khiển và dọn bộ nhớ đệm tiện lợi");
        v2.add("Hỗ trợ tùy chọn tự động mở ứng dụng khi bật TV hoặc máy chiếu và tối ưu âm thanh");
        v2.add("Tích hợp tính năng tự động kiểm tra và cập nhật phiên bản mới trực tiếp qua mạng Wi-Fi");
        list.add(new HistoryEntry(2, "2.0", "14/11/2026", "Màn Hình Khởi Động Mới & Tự Động Cập Nhật Qua Wi-Fi", v2));

        List<String> v1 = new ArrayList<>();
        v1.add("Ra mắt ứng dụng trình chiếu phim màn hình lớn dành riêng cho Android TV, Google TV và Máy chiếu");
        v1.add("Hỗ trợ kết nối nhanh bằng mã QR hoặc mã 6 ký tự, đồng bộ phát phim và phụ đề theo thời gian thực");
        list.add(new HistoryEntry(1, "1.0", "10/11/2026", "Phiên Bản Chính Thức Đầu Tiên Cho Android TV & Máy Chiếu", v1));

        return list;
    }
}
