package com.app.rtt.reports;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportMethods {

    public static void createMoveReport(Context context, Report report, List<ReportViewModel.TrackData> trackdata, final HashMap<Commons.DeviceInfo, List<ReportViewModel.MovementRow>> data, String TAG, boolean isCanceled) {
        Logger.v(TAG, "Generate movement/oil report.", true);

        //Требуемые поля отчета
        double avgOilMin = 0;
        double avgOilMax = 0;
        boolean isRealStop = true;

        //Средний расход топлива
        if (report.getReportType() == Report.ReportType.OIL && ReportMethods.getOilType(report) != 1) {
            try {
                // If either rate fails to parse, its value stays 0, and calcOilRate then computes
                // no fuel for any row.
                avgOilMin = Double.parseDouble(String.valueOf(report.getFields().get("oil_min_rate")));
                avgOilMax = Double.parseDouble(String.valueOf(report.getFields().get("oil_max_rate")));
            } catch (NumberFormatException nfe) {
                Logger.e(TAG, "Error of converting oil rates. " + nfe.getMessage(), true);
            }
        }

        //Создаем списки для каждого трекера
        for (ReportViewModel.TrackData data0 : trackdata) {
            // isCanceled is a value passed at call time. When it is true, no tracker is processed
            // and data is not touched.
            if (isCanceled)
                break;
            if (data0 == null)
                continue;
            List<DeviceModel> trackdatalist = data0.getTrackPoints();
            Commons.DeviceInfo device = data0.getTracker();
            //Отчет
            List<ReportViewModel.MovementRow> rows = new ArrayList<>();
            //Мин скорость
            double minSpeed = 3;
            // A missing field becomes the text "null", which fails to parse, so the default of 3
            // is kept and an error is logged.
            String minSpeedLite = String.valueOf(report.getFields().get("move_min_speed"));
            if (!minSpeedLite.isEmpty()) {
                try {
                    minSpeed = Double.parseDouble(minSpeedLite);
                } catch (NumberFormatException nfe) {
                    Logger.e(TAG, "Error of converting min speed value. Error: " + nfe.getMessage(), true);
                }
            }

            //Суммарная скорость и количество точек с ненулевой скоростью
            double mSpeed = 0;
            int mCount = 0;

            //Средний расход топлива и количество
            int oilcount = 0;
            double oil_rate = 0;

            //Проверка на пустоту (если проверка не прошла добовляем пустой список)
            if (trackdatalist != null && trackdatalist.size() != 0) {
                ReportViewModel.MovementRow row = null;
                //Индекс текущей обработанной точки
                int log = 0;

                double lastlat = 0;
                double lastlng = 0;

                for (DeviceModel obj : trackdatalist) {
                    if (isCanceled)
                        break;
                    //Пропускаем непотребные данные
                    if (report.isIgnoreLbs() && !obj.getGpslbs().equalsIgnoreCase("A")) {
                        Logger.d(TAG, "Point from LBS. Skip ignored.", false);
                        continue;
                    } else if (obj.getLatitude() == 0 && obj.getLongitude() == 0) {
                        Logger.d(TAG, "Null coords. Point skipped", false);
                        continue;
                    }

                    // Zero speeds add nothing to the sum, and mCount counts only non-zero points,
                    // so the average covers moving points only. Speeds 0, 30, 60 give 90 / 2 = 45.
                    mSpeed += obj.getSpeed();
                    if (obj.getSpeed() != 0)
                        mCount += 1;
                    if (row == null) {
                        Logger.d(TAG, "Create first row point.", false);
                        //Создаем строку и помечаем текущим состоянием (движене/стоянка)
                        row = createRow(obj);
                        lastlat = obj.getLatitude();
                        lastlng = obj.getLongitude();

                        // The first point counts as movement at speed equal to minSpeed. Later
                        // points need a speed strictly above it (line 107).
                        if ((obj.getSpeed() != 0) && (obj.getSpeed() >= minSpeed)) {
                            row.setEventType(0);
                            Logger.d(TAG, "Set movement event", false);
                        } else {
                            //Получаем реальное состояние (двигался или стоял?) по времени и скорости
                            row.setEventType(getRealStopState(trackdatalist, minSpeed, log, obj, TAG));
                        }
                    } else {
                        Logger.d(TAG, "Check next row point.", false);
                        //Переменная указвающая на состояние следующей строки
                        int nextState = 1;
                        if ((obj.getSpeed() != 0) && (obj.getSpeed() > minSpeed)) {
                            //Если после стоянки началось движение
                            if (row.getEventType() == 1) {
                                double distance = ReportViewModel.distanceBetween(obj, row.getLatitide(), row.getLongitude());
                                // Movement within 100 m of where the stop row began is still
                                // treated as a stop, so small position jumps while parked do not
                                // split the stop.
                                if (distance <= 100) {
                                    Logger.d(TAG, "Set stop event. Distance < 100 meters", false);
                                    nextState = 1;
                                } else {
                                    Logger.d(TAG, "Set movement event because distance > 100 m.", false);
                                    isRealStop = true;
                                    nextState = 0;
                                }
                                //Проверяем если стоянка меньше чем 5 минут - то объеденяем
                                long ddate = Commons.dateTimeToLong(obj.getDate(), obj.getTime()) - Commons.dateTimeToLong(row.getBeginDate(), row.getBeginTime());
                                // A stop that ended in real movement (over 100 m away) within 5
                                // minutes of its start is relabelled as movement rather than kept
                                // as a short stop.
                                if ((ddate < 300000) && (nextState == 0)) {
                                    //Меняем состояние строки
                                    Logger.d(TAG, "Change event in row from stop to move. Time less than 5 minutes (" + Commons.getDurationBreakdown(context, ddate) + ")", false);
                                    row.setEventType(0);
                                }
                            } else {
                                Logger.d(TAG, "Current type is movement.", false);
                                isRealStop = true;
                                nextState = 0;
                            }
                        } else {
                            //Если идет стоянка - проверяем сколько стоим (только для первой точки стоянки)
                            if (isRealStop)
                                nextState = getRealStopState(trackdatalist, minSpeed, log, obj, TAG);
                            // Cleared so the lookahead runs only for the first point of a stop. It
                            // is set again at lines 116 and 128 once movement resumes.
                            isRealStop = false;
                        }

                        //Проверяем новая или старая строчка
                        if (!obj.getDate().equalsIgnoreCase(row.getBeginDate())) {
                            Logger.d(TAG, "Set a new event. Change date need.", false);
                            //Обнуляем колличество
                            oil_rate = 0;
                            oilcount = 0;
                            setOilRate(report, row, oil_rate, oilcount);
                            //Сохраняем предидущую строку
                            saveRow(context, rows, row, mSpeed, mCount, avgOilMin, avgOilMax, TAG);
                            //Если дата не совпадает - то создаем новую строчку
                            row = createRow(obj);
                            row.setEventType(nextState);

                            mSpeed = 0;
                            mCount = 0;
                        } else if (row.getEventType() == nextState) {
                            Logger.d(TAG, "Event is old. Change not need.", false);
                            //Если состояние нынешнего и следующего события одинаково
                            // - то меняем значения строки до значений нового объекта
                            if (lastlat != 0 && lastlng != 0) {
                                double distance = ReportViewModel.distanceBetween(obj, lastlat, lastlng);
                                row.setDistance(row.getDistance() + distance);
                            }
                            row.setEndDate(obj.getDate());
                            row.setEndTime(obj.getTime());
                            //Макс скорост
                            row.setMaxSpeed(Math.max(row.getMaxSpeed(), obj.getSpeed()));
                            lastlat = obj.getLatitude();
                            lastlng = obj.getLongitude();

                        } else {
                            Logger.d(TAG, "Set a new event. Change need.", false);
                            //Обнуляем колличество
                            oil_rate = 0;
                            oilcount = 0;
                            setOilRate(report, row, oil_rate, oilcount);
                            //Сохраняем предидущую строку
                            saveRow(context, rows, row, mSpeed, mCount, avgOilMin, avgOilMax, TAG);
                            //Если состояние неодинаково - создаем новую строчку
                            row = createRow(obj);
                            row.setEventType(nextState);
                            mSpeed = 0;
                            mCount = 0;
                        }
                    }
                    Logger.d(TAG, "Rows size = " + rows.size(), false);
                    log++;
                }

                //Сохраняем последнюю строку
                if (row != null) {
                    //Обнуляем колличество
                    oil_rate = 0;
                    oilcount = 0;
                    setOilRate(report, row, oil_rate, oilcount);
                    //Сохраняем предидущую строку
                    saveRow(context, rows, row, mSpeed, mCount, avgOilMin, avgOilMax, TAG);
                }
            }

            // A tracker with no usable points still gets an empty list. Rows for a null tracker
            // are built but not stored.
            if (device != null)
                data.put(device, rows);
        }

        Logger.v(TAG, "Generate report finished", true);
    }

    public static void saveRow(Context context, List<ReportViewModel.MovementRow> rows, ReportViewModel.MovementRow row, double mSpeed, int mCount, double avgOilMin, double avgOilMax, String TAG) {
        Logger.d(TAG, "Save row to list." + row.getAddress(), false);
        //Рассчитываем среднюю скорость
        if ((row.getEventType() == 0) && mCount != 0 && mSpeed != 0) {
            row.setAvgSpeed(mSpeed / mCount);
            Logger.d(TAG, "Set avg speed to: " + row.getAvgSpeed(), false);
        }

        //Получаем адрес
        row.setAddress(ReportViewModel.getAddress(context, row.getLatitide(), row.getLongitude()));
        Logger.d(TAG, "Set address to: " + row.getAddress(), false);

        //Время события (в мсек.)
        long begintime = Commons.dateTimeToLong(row.getBeginDate(), row.getBeginTime());
        long endtime = Commons.dateTimeToLong(row.getEndDate(), row.getEndTime());
        // dateTimeToLong returns -1 on failure, and then the event time is left unchanged.
        if (begintime != -1 && endtime != -1)
            row.setEventTime(endtime - begintime);

        //Дистанция на стоянках не учитывается
        if (row.getEventType() == 1)
            row.setDistance(0);

        //Расчитываем средний расход
        calcOilRate(row, avgOilMin, avgOilMax);

        //Проверяем, нужна ли ссылка на стороннюю платформу
        boolean is_movon = false;
        // The flag is true when a monitoring platform is set outside the main domain, or when the
        // saved login contains "*". It is passed to every getMapLink call.
        if ((!WebApi.getMonitoringPlatform(context, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(context, ""))) || PreferenceManager.getDefaultSharedPreferences(context).getString("pref_lgt_login", "").contains("*"))
            is_movon = true;

        //Запись строки в таблицу с проверкой объединения строк
        if (rows.size() != 0) {
            ReportViewModel.MovementRow lastrow = rows.get(rows.size() - 1);
            //Проверяем состояние старой строки и новой
            if (lastrow.getEventType() == row.getEventType()) {
                //Состояние одинаково
                Logger.d(TAG, "Previous row has equals type. Union two rows.", false);
                lastrow.setEndDate(row.getEndDate());
                lastrow.setEndTime(row.getEndTime());
                lastrow.setDistance(lastrow.getDistance() + row.getDistance());
                lastrow.setEventTime(lastrow.getEventTime() + row.getEventTime());
                // Merged averages are the mean of the two rows, not weighted by time or distance.
                // 40 and 60 give 50, and a third row at 80 then gives 65.
                lastrow.setAvgSpeed((lastrow.getAvgSpeed() + row.getAvgSpeed()) / 2);
                lastrow.setOilRate((lastrow.getOilRate() + row.getOilRate()) / 2);
                lastrow.setMaxSpeed(Math.max(lastrow.getMaxSpeed(), row.getMaxSpeed()));
                //Помечаем ссылку
                ReportViewModel.getMapLink(context, lastrow.getLatitide(), lastrow.getLongitude(), is_movon);
                //Сохраняем
                rows.set(rows.size() - 1, lastrow);
            } else {
                Logger.d(TAG, "Add new row", false);
                //Состояние старой строки и новой различается
                //Проверяем даты и меняем если нужно
                if (lastrow.getEndDate().equalsIgnoreCase(row.getBeginDate())) {
                    //Если даты одинаковы - то для старой строки поменяец дату
                    lastrow.setEndDate(row.getBeginDate());
                    lastrow.setEndTime(row.getBeginTime());
                    //Время события (меняем)
                    long lastbegintime = Commons.dateTimeToLong(lastrow.getBeginDate(), lastrow.getBeginTime());
                    long lastendtime = Commons.dateTimeToLong(lastrow.getEndDate(), lastrow.getEndTime());
                    if (lastbegintime != -1 && lastendtime != -1)
                        lastrow.setEventTime(lastendtime - lastbegintime);
                    //Помечаем последнюю строку ссылкой
                    ReportViewModel.getMapLink(context, lastrow, is_movon);
                    //Сохраняем
                    rows.set(rows.size() - 1, lastrow);
                }
                //Помечаем ссылку
                ReportViewModel.getMapLink(context, row, is_movon);
                //Добавляем новую строку
                rows.add(row);
            }
        } else {
            //Добавляем строку
            rows.add(row);
        }
    }

    //region Отчет по топливу
    public static void setOilRate(Report report, ReportViewModel.MovementRow row, double oil_rate, int ocount) {
        //Расчитываем потрачено топлива для строки
        int oiltype = ReportMethods.getOilType(report);
        // Sets a rate only for oil type 1 with a non-zero count.
        if (report.getReportType() == Report.ReportType.OIL && oiltype == 1 && ocount != 0)
            row.setOilRate(oil_rate / ocount);
    }

    /**
     * Distance is in metres, and the norms are per 100 km. At an average speed of 20 or less the
     * maximum norm is used.
     */
    public static void calcOilRate(ReportViewModel.MovementRow row, double avgOilMin, double avgOilMax) {
        //Расход = расстояние (км) * норма на 100 км / 100; при средней скорости до 20 берем максимальную норму
        if (avgOilMin != 0 && avgOilMax != 0 && row.getDistance() != 0 && row.getOilRate() == 0) {
            if (row.getAvgSpeed() != 0 && row.getAvgSpeed() <= 20)
                row.setOilRate(((row.getDistance() / 1000) * avgOilMax) / 100);
            if (row.getAvgSpeed() != 0 && row.getAvgSpeed() > 20)
                row.setOilRate(((row.getDistance() / 1000) * avgOilMin) / 100);
        }
    }
    //endregion

    //region Вспомогательные
    public static ReportViewModel.MovementRow createRow(DeviceModel obj) {
        // Begin and end are both the point's own date and time. The event type is not set here, so
        // callers must set it.
        ReportViewModel.MovementRow row = new ReportViewModel.MovementRow();
        row.setBeginDate(obj.getDate());
        row.setEndDate(obj.getDate());
        row.setBeginTime(obj.getTime());
        row.setEndTime(obj.getTime());
        row.setLatitide(obj.getLatitude());
        row.setLongitude(obj.getLongitude());
        row.setMaxSpeed(obj.getSpeed());
        return row;
    }

    /**
     * Returns 1 (stop) or 0 (movement). Looks ahead from index log: if any point within 300000 ms
     * (5 minutes) of deviceModel has speed above minSpeed, the stop is too short and counts as
     * movement.
     */
    public static int getRealStopState(List<DeviceModel> trackdatalist, double minSpeed, int log, DeviceModel deviceModel, String TAG) {
        int res = 0;
        Logger.d(TAG, "Check event type real state for stop.", false);

        int locallog = log;
        // The scan ends at the first point more than 5 minutes after deviceModel, so later points
        // are never examined.
        while ((locallog < trackdatalist.size())) {
            //Разница между двумя точками
            long ddate = Commons.dateTimeToLong(trackdatalist.get(locallog).getDate(), trackdatalist.get(locallog).getTime()) - Commons.dateTimeToLong(deviceModel.getDate(), deviceModel.getTime());

            if (ddate <= 300000) {
                //Если после стоянки есть движение свыше минимального
                if ((trackdatalist.get(locallog).getSpeed() != 0) && (trackdatalist.get(locallog).getSpeed() > minSpeed)) {
                    //Стоянка не больше 5 минут игнорируем
                    Logger.d(TAG, "Stop event less then 300 seconds. Set movement event.", false);
                    return res;
                }
                locallog++;
            } else {
                break;
            }
        }
        //Если стоим больше 5 минут - стоим
        Logger.d(TAG, "Stop event more then 300 seconds. Set stop event.", false);
        res = 1;
        return res;
    }
    //endregion
}
