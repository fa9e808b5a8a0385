package com.app.rtt.reports;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.google.gson.Gson;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Report builders for moto-hours and statistics reports, plus helpers for rows and radius checks.
 */
public class ReportMethods {
    

    /**
     * Ф-я генерации моточасов.
     *
     * @param cntx - {@link Context} контекст запуска.
     * @param report - {@link Report} шаблон отчета.
     * @param trackList - {@link List} список треков
     * @param reportResult - {@link HashMap} результат генерации.
     * @param logTag - тег для лога.
     * @param needCancel - признак отмены генерации.
     * @return - {@link ReportViewModel.ReportResult} структура резкльтата генерации.
     */
    public static ReportViewModel.ReportResult createMotoReport(Context cntx, Report report, List<ReportViewModel.TrackData> trackList,
                                                                HashMap<Commons.DeviceInfo, List<ReportViewModel.MotoRow>> reportResult,
                                                                String logTag, boolean needCancel) {

        Logger.v(logTag, "Generate moto-hours report.", true);

        List<ReportViewModel.TrackData> invalidTracks = new ArrayList<>();

        String monitPlat = WebApi.getMonitoringPlatform(cntx, "");
        boolean isCustomHost = false;

        // Map links use the custom-host form when the monitoring platform is set to something
        // other than the main domain, or when the saved login contains '*'.
        if (!monitPlat.equals("") && !WebApi.equalMainDomain(monitPlat)) {
            isCustomHost = true;
        }

        if (PreferenceManager.getDefaultSharedPreferences(cntx)
                .getString("pref_lgt_login", "").contains("*")) {
            isCustomHost = true;
        }

        if (report.getReportType() == Report.ReportType.MOTO_HOURS) {
            // Имя параметра двигателя
            String param_name = String.valueOf(report.getFields().get("moto_param_name"));
            // Failure code 2 means no engine parameter name. Code 1 below means the template is
            // not a moto-hours report. Code 0 means some tracks were rejected.
            if (param_name.isEmpty()) {
                return new ReportViewModel.MotoReportFailure(2, report, trackList);
            }

            // Значение параметра для вкл. двигателя
            int engine_on_code = 1;
            // An empty or unparseable value keeps the default: 1 for engine on, 0 for engine off,
            // -1 for the alternative signal. Parse errors are only logged.
            String paramValue = String.valueOf(report.getFields().get("moto_engine_on"));
            if (!paramValue.isEmpty()) {
                try {
                    engine_on_code = Integer.parseInt(paramValue);
                } catch (NumberFormatException ex) {
                    Logger.e(logTag, "Error of parsing Engine ON value. " + ex.getMessage(), true);
                }
            }

            // Значение параметра для выкл. двигателя
            int engine_off_code = 0;
            String paramValue2 = String.valueOf(report.getFields().get("moto_engine_off"));
            if (!paramValue2.isEmpty()) {
                try {
                    engine_off_code = Integer.parseInt(paramValue2);
                } catch (NumberFormatException ex) {
                    Logger.e(logTag, "Error of parsing Engine OFF value. " + ex.getMessage(), true);
                }
            }

            // Значение параметра для альтернативного сигнала
            int engine_on_right = -1;
            String paramValue3 = String.valueOf(report.getFields().get("moto_more_value"));
            if (!paramValue3.isEmpty()) {
                try {
                    engine_on_right = Integer.parseInt(paramValue3);
                } catch (NumberFormatException ex) {
                    Logger.e(logTag, "Error of parsing Engine more field value. " + ex.getMessage(), true);
                }
            }

            // Минимальная скорость движения
            double min_speed = 3;

            // Суммы параметров моточасов если требуется
            double walk_path = 0; // путь

            // Таймеры
            long walk_start = 0; // Начало движения
            long walk_stop = 0;  // Окончание движения

            // Промежуторные координаты
            double last_x = 0.0;
            double last_y = 0.0;

            // Последняя запись
            ReportViewModel.MotoRow lastRow = null;

            // Список текущих записей
            List<ReportViewModel.MotoRow> motoRows = null;

            // lastRow, last_x/last_y, walk_start/walk_stop and min_speed are declared outside this
            // loop, so their values carry from one track into the next.
            main:
            for (ReportViewModel.TrackData track : trackList) {

                if (needCancel) {
                    break;
                }

                if (track == null) {
                    continue;
                }

                List<DeviceModel> trackPoints = track.getTrackPoints();
                Commons.DeviceInfo imei = track.getTracker();

                motoRows = new ArrayList<>();

                // Минимальная скорость движения из шаблона
                String engineSpeed = String.valueOf(report.getFields().get("move_min_speed"));
                // A missing or unparseable value leaves min_speed at its previous value, which
                // starts at 3.
                if (!engineSpeed.isEmpty()) {
                    try {
                        min_speed = Double.parseDouble(engineSpeed);
                    } catch (NumberFormatException ex) {
                        Logger.e(logTag, "Error of converting min speed value. Error: " + ex.getMessage(), true);
                    }
                }

                // Если точек трека не оказалось, записываем пустой список
                if (trackPoints == null || trackPoints.size() == 0) {
                    // A track without points still gets an empty row list in the moto report. In
                    // the stats report such a track gets no entry at all.
                    if (imei != null) {
                        reportResult.put(imei, motoRows);
                    }
                    continue;
                }

                // Если порт двигателя отсутствует во всех точках, прерываем генерацию
                if (trackPoints.size() > 1) {

                    boolean isCheckLimitPassed = true;

                    for (DeviceModel point : trackPoints) {
                        if (isFieldPresent(param_name, point) == 0) {
                            isCheckLimitPassed = false;
                            break;
                        }
                    }

                    if (isCheckLimitPassed) {
                        Logger.v(logTag, "Skip generating report for device " + track.getTracker().getImei() + ". No engine port in request.", true);
                        invalidTracks.add(track);
                        // This ends the whole loop. Tracks after this one get no entry in
                        // reportResult, and the method returns failure code 0 with only this
                        // track. The check runs only for tracks with more than one point, and it
                        // fires when isFieldPresent returns non-zero for every point.
                        break main;
                    }
                }

                // Текущая запись
                ReportViewModel.MotoRow row = null;

                // Количесво измерений
                int meas_count = 0;

                // Сумма скоростей
                double speed_sum = 0;

                // Цикл по всем точкам
                for (DeviceModel point : trackPoints) {
                    if (needCancel) {
                        break;
                    }

                    // Проверяем нулевые координаты
                    if (point.getLatitude() == 0.0 && point.getLongitude() == 0.0) {
                        // Points at exactly 0,0 are skipped and do not update the last coordinates
                        // or lastPoint.
                        Logger.d(logTag, "Null coords. Point skipped", false);
                        continue;
                    }

                    // Если в какой-то момент времени сработало следующее условие, мы записываем в новую строку значения показаний
                    if (ReportViewModel.isEngineStart(engine_on_code, engine_off_code, engine_on_right, getValueFromInputPort(point, param_name, logTag))) {
                        Logger.d(logTag, "Engine ON. Write values to row.", false);

                        // Записи еще нет
                        if (row == null) {
                            Logger.d(logTag, "Create first row point.", false);

                            // Создаем новую строку
                            row = createMotoRow(cntx, point, isCustomHost);

                        } else {
                            Logger.d(logTag, "Set end values on row point.", false);

                            // Если запись уже создана - то только записываем последние координаты
                            setMotoRowEndValues(row, point);

                            // Записываем максимальную скорость если текущая больше ранее записанной
                            row.setMaxSpeed(Math.max(row.getMaxSpeed(), point.getSpeed()));
                        }

                        // Берем в расчет скорости движения
                        if (point.getSpeed() != 0 && point.getSpeed() > min_speed) {
                            // Only points faster than min_speed (strictly greater) count toward
                            // the average speed, the distance and moving time.
                            meas_count++;
                            speed_sum += point.getSpeed();

                            // Distance is added only when the previous engine-on point is known
                            // and non-zero. last_x/last_y are updated at every engine-on point,
                            // slow ones included, so each step is measured from the previous
                            // engine-on point.
                            if (last_x != 0 && last_y != 0) {
                                walk_path += ReportViewModel.distanceBetween(point, last_x, last_y);
                            }

                            if (walk_start == 0) {
                                walk_start = Commons.dateTimeToLong(point.getDate(), point.getTime());
                            }

                            // walk_start holds the first fast point of a run and walk_stop the
                            // latest one. Fast points at 1000, 5000 and 9000 followed by a slow
                            // one add 8000 of moving time.
                            walk_stop = Commons.dateTimeToLong(point.getDate(), point.getTime());
                        } else {

                            if (walk_start != 0) {
                                // A slow engine-on point closes the current moving run. The
                                // engine-off branch below does the same.
                                row.setMoveTime(row.getMoveTime() + (walk_stop - walk_start));
                                walk_start = 0;
                                walk_stop = 0;
                            }
                        }

                        // Записываем координаты текущей итеррации
                        last_x = point.getLatitude();
                        last_y = point.getLongitude();
                    }
                    else {

                        // Если сигнал двигателя выключен, записываем значения в новую запись дня
                        Logger.d(logTag, "Engine OFF. Write row to report", false);

                        // Engine-off points before any engine-on point are ignored.
                        if (row == null) {
                            continue;
                        }

                        // Если запись уже существует - дописываем в нее значения
                        if (walk_start != 0) {
                            row.setMoveTime(row.getMoveTime() + (walk_stop - walk_start));
                            walk_start = 0;
                            walk_stop = 0;
                        }

                        // Вычисляем время работы двигателя
                        long beginTimeInMillis = Commons.dateTimeToLong(row.getBeginDate(), row.getBeginTime());
                        long endTimeInMillis = Commons.dateTimeToLong(row.getEndDate(), row.getEndTime());

                        // Сеттим время работы двигателя
                        row.setMotoTime(endTimeInMillis - beginTimeInMillis);

                        if (lastRow != null) {
                            row.setStartMotoTime(lastRow.getStopMotoTime());
                            row.setTimeBetween(Commons.dateTimeToLong(row.getBeginDate(), row.getBeginTime()) -
                                    Commons.dateTimeToLong(lastRow.getEndDate(), lastRow.getEndTime()));
                        } else {
                            row.setStartMotoTime(0);
                            row.setTimeBetween(0);
                        }
                        // Engine time is cumulative across rows. If the previous kept row stopped
                        // at 300000 and this row ran 200000, it starts at 300000 and stops at
                        // 500000.
                        row.setStopMotoTime(row.getStartMotoTime() + row.getMotoTime());
                        // Standing time with the engine on is engine time minus moving time. For
                        // example, 600000 minus 240000 gives 360000.
                        row.setStopTime(row.getMotoTime() - row.getMoveTime());

                        // В конце делаем расчет среднего значения скорости
                        if (meas_count != 0) {
                            row.setAvgSpeed(speed_sum / meas_count);
                        } else {
                            row.setAvgSpeed(0.0);
                        }

                        // Устанавливаем пройденный путь
                        row.setDistance(walk_path);

                        // Устанавливаем последние координаты
                        row.setEndAddress(ReportViewModel.getAddress(cntx, point.getLatitude(), point.getLongitude()));
                        // The end address and link use this engine-off point, while the end date,
                        // time and coordinates stay at the last engine-on point set by
                        // setMotoRowEndValues.
                        row.setEndLink(ReportViewModel.getMapLink(cntx, point.getLatitude(), point.getLongitude(), isCustomHost));

                        // A row with zero engine time is dropped. A row that starts more than
                        // 10000 after the previous kept row ends (in Commons.dateTimeToLong units)
                        // becomes a new row. A closer one is merged into the last row. The first
                        // row of a run always has timeBetween 0, so it lands in the else branch
                        // and is added only because motoRows is empty.
                        if (row.getMotoTime() != 0) {
                            if (row.getTimeBetween() > 10000) {
                                motoRows.add(row);
                                lastRow = row;
                            } else {
                                if (motoRows.size() != 0) {
                                    ReportViewModel.MotoRow pervRow = motoRows.get(motoRows.size() - 1);
                                    // pervRow is the same object that lastRow points to, so
                                    // joinRows extends it in place and later timeBetween values
                                    // are measured from the merged end. The set call stores that
                                    // same object back.
                                    joinRows(row, pervRow);
                                    motoRows.set(motoRows.size() - 1, pervRow);
                                } else {
                                    motoRows.add(row);
                                    lastRow = row;
                                }
                            }
                        }

                        // Сбрасываем все счетчики
                        row = null;
                        // Distance, count and speed sum restart with each row. The walk timers
                        // were already cleared above when a run was open.
                        walk_path = 0;
                        meas_count = 0;
                        speed_sum = 0;
                    }
                }

                // A row still open when the points run out (engine on at the last point) is never
                // added to motoRows.
                if (imei != null) {
                    reportResult.put(imei, motoRows);
                }
            }

            Logger.v(logTag, "Generate report finished", true);
        } else {
            Logger.v(logTag, "Stop generating moto-hours report. Report type in template is not moto-hours", true);
            return new ReportViewModel.MotoReportFailure(1, report, trackList);
        }

        if (invalidTracks.size() != 0) {
            return new ReportViewModel.MotoReportFailure(0, report, invalidTracks);
        } else {
            return new ReportViewModel.MotoReportSuccess(-1, report, trackList);
        }
    }

    public static ReportViewModel.MotoRow createMotoRow(Context cntx, DeviceModel point, boolean isCustomHost) {

        // Создаем новую строку
        ReportViewModel.MotoRow row = new ReportViewModel.MotoRow();

        // Записываем значение времени начала
        row.setBeginDate(point.getDate());
        row.setBeginTime(point.getTime());

        // Записываем значение координат начала
        row.setBeginLatitude(point.getLatitude());
        row.setBeginLongitude(point.getLongitude());

        // Генерируем адрес и ссылку
        row.setBeginAddress(ReportViewModel.getAddress(cntx, row.getBeginLatitude(), row.getBeginLongitude()));
        row.setBeginLink(ReportViewModel.getMapLink(cntx, row.getBeginLatitude(), row.getBeginLongitude(), isCustomHost));

        // Записываем значение времени и координат конца для начальной строки
        setMotoRowEndValues(row, point);

        // Сеттим максимальную скорость для первой записи
        row.setMaxSpeed(point.getSpeed());

        return row;
    }

    public static void setMotoRowEndValues(ReportViewModel.MotoRow row, DeviceModel point) {

        row.setEndDate(point.getDate());
        row.setEndTime(point.getTime());

        row.setEndLatitude(point.getLatitude());
        row.setEndLongitude(point.getLongitude());
    }

    public static void joinRows(ReportViewModel.MotoRow row, ReportViewModel.MotoRow lastRow) {

        // Переносим время и дату конца из row в lastRow
        // И массу промежуточных данных
        lastRow.setEndDate(row.getEndDate());
        lastRow.setEndTime(row.getEndTime());
        lastRow.setEndLatitude(row.getEndLatitude());
        lastRow.setEndLongitude(row.getEndLongitude());
        lastRow.setEndAddress(row.getEndAddress());
        lastRow.setEndLink(row.getEndLink());
        lastRow.setMotoTime(lastRow.getMotoTime() + row.getMotoTime());
        lastRow.setMoveTime(lastRow.getMoveTime() + row.getMoveTime());
        lastRow.setStopTime(lastRow.getStopTime() + row.getStopTime());
        // The stop value is rebuilt from the kept row's start plus the summed engine time. For
        // example, start 300000 plus motoTime 200000 plus 150000 gives 650000.
        lastRow.setStopMotoTime(lastRow.getStartMotoTime() + lastRow.getMotoTime());
        lastRow.setDistance(lastRow.getDistance() + row.getDistance());
        lastRow.setMaxSpeed(Math.max(lastRow.getMaxSpeed(), row.getMaxSpeed()));
        // This is a plain mean of the two averages, not weighted by measurement count: 40 and 60
        // give 50 whatever the number of points behind each.
        lastRow.setAvgSpeed((lastRow.getAvgSpeed() + row.getAvgSpeed()) / 2);
    }

    /**
     * Ф-я генерации статистики посещения объектов.
     *
     * @param context - {@link Context} контекст запуска.
     * @param report - {@link Report} шаблон отчета.
     * @param trackList - {@link List} список треков
     * @param statObjects - {@link StatObjects}
     * @param reportResult - {@link HashMap} результат генерации.
     * @param logTag - тег для лога.
     * @param needCancel - признак отмены генерации.
     * @return - {@link ReportViewModel.ReportResult} структура резкльтата генерации.
     */
    public static ReportViewModel.ReportResult createStatReport(Context context, final Report report, final List<ReportViewModel.TrackData> trackList, final StatObjects statObjects,
                                                                HashMap<Commons.DeviceInfo, List<ReportViewModel.StatRow>> reportResult, String logTag, boolean needCancel) {

        Logger.v(logTag, "Generate stat report.", true);

        List<ReportViewModel.TrackData> invalidTracks = new ArrayList<>();

        String monitPlat = WebApi.getMonitoringPlatform(context, "");
        boolean isCustomHost = false;

        if (!monitPlat.equals("") && !WebApi.equalMainDomain(monitPlat)) {
            isCustomHost = true;
        }

        if (PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_lgt_login", "").contains("*")) {
            isCustomHost = true;
        }

        Set<String> modeSet = new HashSet<>();
        List<StatObject> objectList = new ArrayList<>();

        if (report.getReportType() == Report.ReportType.STATS) {

            int stateMode = 0;
            String state = String.valueOf(report.getFields().get("stat_report_type"));
            if (state != null && !state.isEmpty()) {
                // These parses are not wrapped in try, so a non-numeric stat_report_type,
                // stat_calc_type or stat_radius throws NumberFormatException out of this method.
                stateMode = Integer.parseInt(state);
            }

            int gcMode = 0;
            String gcStr = String.valueOf(report.getFields().get("stat_calc_type"));
            if (gcStr != null && !gcStr.isEmpty()) {
                gcMode = Integer.parseInt(gcStr);
            }

            double geofenceRadius = 1.0;
            String geof_radius = String.valueOf(report.getFields().get("stat_radius"));
            if (geof_radius != null && !geof_radius.isEmpty()) {
                geofenceRadius = Double.parseDouble(geof_radius);
            }

            String stParam = (String) report.getFields().get("stat_obj_assinged");
            if (stParam != null && !stParam.isEmpty()) {
                Gson gson = new Gson();
                try {
                    // Selected object ids are compared as strings against
                    // String.valueOf(obj.getId()). If the JSON cannot be read, gcMode switches to
                    // 1 and every object is reported.
                    modeSet = gson.fromJson(stParam, Set.class);
                } catch (Exception ex) {
                    Logger.e(logTag, "Error of load selected stat objects from json. Set all objects state mode.", true);
                    ex.printStackTrace();
                    gcMode = 1;
                }
            }

            if (statObjects != null && statObjects.getList() != null) {
                objectList.addAll(statObjects.getList());
            }

            // Последняя точка координат
            DeviceModel lastPoint = null;

            // lastPoint is not reset per track. Only the very first valid point of the whole run
            // sees null, and the first point of a later track is compared with the last point of
            // the previous one.
            for (ReportViewModel.TrackData track : trackList) {
                if (needCancel) {
                    break;
                }

                if (track == null) {
                    continue;
                }

                List<DeviceModel> trackPoints = track.getTrackPoints();
                Commons.DeviceInfo devInfo = track.getTracker();

                List<ReportViewModel.StatRow> statRows = new ArrayList<>();

                // Если точек трека не оказалось
                if (trackPoints == null || trackPoints.size() == 0) {
                    continue;
                }

                // Событие последнего пересечения
                ReportViewModel.StatEvent lastEvent = null;

                // Режим выбранной геозоны
                if (stateMode == 0) {

                    // Выбранные зоны
                    for (StatObject obj : objectList) {

                        // Режим выделения
                        if (gcMode == 0) {

                            // Првоеряем, что обрабатываем нужную нам геозону
                            for (String mode : modeSet) {
                                // gcMode 0 makes a row only for objects whose id is in modeSet.
                                // Any other value makes a row for every object.
                                if (mode.equals(String.valueOf(obj.getId()))) {
                                    ReportViewModel.StatRow row = new ReportViewModel.StatRow();
                                    row.setName(obj.getName());
                                    row.setLatitude(obj.getLat());
                                    row.setLongitude(obj.getLon());

                                    row.setAddress(ReportViewModel.getAddress(context, row.getLatitude(), row.getLongitude()));
                                    row.setLink(ReportViewModel.getMapLink(context, row.getLatitude(), row.getLongitude(), isCustomHost));

                                    row.setRadius(geofenceRadius);

                                    statRows.add(row);
                                    break;
                                }
                            }
                        } else {
                            // Всегда добавляем геозоны
                            ReportViewModel.StatRow row = new ReportViewModel.StatRow();
                            row.setName(obj.getName());
                            row.setLatitude(obj.getLat());
                            row.setLongitude(obj.getLon());

                            row.setAddress(ReportViewModel.getAddress(context, row.getLatitude(), row.getLongitude()));
                            row.setLink(ReportViewModel.getMapLink(context, row.getLatitude(), row.getLongitude(), isCustomHost));

                            row.setRadius(geofenceRadius);
                            statRows.add(row);
                        }
                    }

                    // Текущая строка отчета
                    for (DeviceModel point : trackPoints) {
                        if (needCancel) {
                            break;
                        }

                        // Проверяем нулевые координаты
                        if (point.getLatitude() == 0.0 && point.getLongitude() == 0.0) {
                            Logger.d(logTag, "Null coords. Point skipped", false);
                            continue;
                        }

                        // Each zone keeps its own events. An entry is recorded when this point is
                        // inside and the previous one was not. The null lastPoint case also marks
                        // the event as started inside.
                        for (ReportViewModel.StatRow row : statRows) {
                            // Если маркер в радиусе
                            if (isInRadius(row, point)) {

                                // Важно - создание нового события !!!
                                if (lastPoint == null) {
                                    lastEvent = row.createEvent();

                                    // Заменяем события начала
                                    lastEvent.setStartDate(point.getDate());
                                    lastEvent.setStartTime(point.getTime());

                                    // Заменяем координаты входа в зону
                                    lastEvent.setInputLat(point.getLatitude());
                                    lastEvent.setInputLon(point.getLongitude());

                                    // Устанавливаем адреса
                                    lastEvent.setInputAddress(ReportViewModel.getAddress(context, lastEvent.getInputLat(), lastEvent.getInputLon()));
                                    lastEvent.setInputLink(ReportViewModel.getMapLink(context, lastEvent.getInputLat(), lastEvent.getInputLon(), isCustomHost));

                                    // Маркер начал в радиусе
                                    lastEvent.setStartInRadius(true);

                                } else {
                                    // Случай, если маркер попал в радиус
                                    if (!isInRadius(row, lastPoint)) {
                                        lastEvent = row.createEvent();

                                        // Заменяем события начала
                                        lastEvent.setStartDate(point.getDate());
                                        lastEvent.setStartTime(point.getTime());

                                        // Заменяем координаты входа в зону
                                        lastEvent.setInputLat(point.getLatitude());
                                        lastEvent.setInputLon(point.getLongitude());

                                        // Устанавливаем адреса
                                        lastEvent.setInputAddress(ReportViewModel.getAddress(context, lastEvent.getInputLat(), lastEvent.getInputLon()));
                                        lastEvent.setInputLink(ReportViewModel.getMapLink(context, lastEvent.getInputLat(), lastEvent.getInputLon(), isCustomHost));
                                    }
                                }
                            } else {
                                // Дата и время конца, если маркер вышел из радиуса
                                if (lastPoint != null) {
                                    ReportViewModel.StatEvent ev = row.getLastEvent();
                                    // An exit closes only the zone's most recent event, and only
                                    // when the previous point was inside. timeInside is stop minus
                                    // start, so start 1000 and stop 61000 give 60000.
                                    if (ev != null && isInRadius(row, lastPoint)) {
                                        ev.setStopDate(point.getDate());
                                        ev.setStopTime(point.getTime());

                                        // Устанавливаем координаты
                                        ev.setOutputLat(point.getLatitude());
                                        ev.setOutputLon(point.getLongitude());

                                        // Записываем адреса и геоссылки
                                        ev.setOutputAddress(ReportViewModel.getAddress(context, ev.getOutputLat(), ev.getOutputLon()));
                                        ev.setOutputLink(ReportViewModel.getMapLink(context, ev.getOutputLat(), ev.getOutputLon(), isCustomHost));

                                        // Записываем время
                                        long firstDate = Commons.dateTimeToLong(ev.getStartDate(), ev.getStartTime());
                                        long lastDate = Commons.dateTimeToLong(ev.getStopDate(), ev.getStopTime());

                                        ev.setTimeInside(lastDate - firstDate);
                                    }
                                }
                            }
                        }

                        // Сохраняем прошлую точку координат
                        lastPoint = point;
                    }

                } else {
                    // This can never be true here, since empty tracks were skipped above.
                    if (trackPoints.size() == 0) {
                        continue;
                    }

                    // Строка отчета по устройству
                    ReportViewModel.StatRow timerRow = new ReportViewModel.StatRow();
                    timerRow.setName(devInfo.GetDeviceName());
                    timerRow.setImei(devInfo.getImei());

                    // Единственная геозона - запоминаем в "базу"
                    ReportViewModel.StatRow zoneRow = new ReportViewModel.StatRow();

                    // The inner break exits only the modeSet loop, so when several objects match,
                    // the last matching object in objectList becomes the zone.
                    for (StatObject obj : objectList) {
                        for (String mode : modeSet) {
                            if (mode.equals(String.valueOf(obj.getId()))) {

                                zoneRow.setName(obj.getName());
                                zoneRow.setLatitude(obj.getLat());
                                zoneRow.setLongitude(obj.getLon());

                                zoneRow.setAddress(ReportViewModel.getAddress(context, zoneRow.getLatitude(), zoneRow.getLongitude()));
                                zoneRow.setLink(ReportViewModel.getMapLink(context, zoneRow.getLatitude(), zoneRow.getLongitude(), isCustomHost));

                                zoneRow.setRadius(geofenceRadius);
                                break;
                            }
                        }
                    }

                    ReportViewModel.StatEvent timerEvent = null;

                    // This loop does not check needCancel. Cancellation is seen only at the next
                    // track.
                    for (DeviceModel point : trackPoints) {

                        // Проверяем нулевые координаты
                        if (point.getLatitude() == 0.0 && point.getLongitude() == 0.0) {
                            Logger.d(logTag, "Null coords. Point skipped", false);
                            continue;
                        }

                        // Если маркер в радиусе
                        if (isInRadius(zoneRow, point)) {

                            // Важно - создание нового события !!!
                            if (lastPoint == null) {
                                timerEvent = timerRow.createEvent();

                                // Заменяем события начала
                                timerEvent.setStartDate(point.getDate());
                                timerEvent.setStartTime(point.getTime());

                                // Заменяем координаты входа в зону
                                timerEvent.setInputLat(point.getLatitude());
                                timerEvent.setInputLon(point.getLongitude());

                                // Устанавливаем адреса
                                timerEvent.setInputAddress(ReportViewModel.getAddress(context, timerEvent.getInputLat(), timerEvent.getInputLon()));
                                timerEvent.setInputLink(ReportViewModel.getMapLink(context, timerEvent.getInputLat(), timerEvent.getInputLon(), isCustomHost));

                                // Маркер начал в радиусе
                                timerEvent.setStartInRadius(true);

                            } else {
                                // Случай, если маркер попал в радиус
                                if (!isInRadius(zoneRow, lastPoint)) {
                                    timerEvent = timerRow.createEvent();

                                    // Заменяем события начала
                                    timerEvent.setStartDate(point.getDate());
                                    timerEvent.setStartTime(point.getTime());

                                    // Заменяем координаты входа в зону
                                    timerEvent.setInputLat(point.getLatitude());
                                    timerEvent.setInputLon(point.getLongitude());

                                    // Устанавливаем адреса
                                    timerEvent.setInputAddress(ReportViewModel.getAddress(context, timerEvent.getInputLat(), timerEvent.getInputLon()));
                                    timerEvent.setInputLink(ReportViewModel.getMapLink(context, timerEvent.getInputLat(), timerEvent.getInputLon(), isCustomHost));
                                }
                            }
                        } else {
                            // Дата и время конца, если маркер вышел из радиуса
                            if (lastPoint != null) {
                                ReportViewModel.StatEvent ev = timerRow.getLastEvent();
                                if (ev != null && isInRadius(zoneRow, lastPoint)) {
                                    ev.setStopDate(point.getDate());
                                    ev.setStopTime(point.getTime());

                                    // Устанавливаем координаты
                                    ev.setOutputLat(point.getLatitude());
                                    ev.setOutputLon(point.getLongitude());

                                    // Записываем адреса и геоссылки
                                    ev.setOutputAddress(ReportViewModel.getAddress(context, ev.getOutputLat(), ev.getOutputLon()));
                                    ev.setOutputLink(ReportViewModel.getMapLink(context, ev.getOutputLat(), ev.getOutputLon(), isCustomHost));

                                    // Записываем время
                                    long firstDate = Commons.dateTimeToLong(ev.getStartDate(), ev.getStartTime());
                                    long lastDate = Commons.dateTimeToLong(ev.getStopDate(), ev.getStopTime());

                                    ev.setTimeInside(lastDate - firstDate);
                                }
                            }
                        }

                        // Сохраняем прошлую точку координат
                        lastPoint = point;
                    }

                    // In this mode each device gets a single row named after the device, and its
                    // events record visits to the one selected zone.
                    statRows.add(timerRow);
                }

                // Without device info the rows are built but not stored.
                if (devInfo != null) {
                    reportResult.put(devInfo, statRows);
                }
            }

            Logger.v(logTag, "Generate report finished", true);
        } else {
            Logger.v(logTag, "Stop generating stat report.", true);
            return new ReportViewModel.GeoReportFailure(1, report, trackList);
        }

        // Если существовали треки, которые нельзя обработать
        if (invalidTracks.size() != 0) {
            // invalidTracks is only read here. Entries make this a stats failure with code 1, the
            // same code as the wrong-type failure above.
            return new ReportViewModel.StatReportFailure(1, report, invalidTracks);
        } else {
            return new ReportViewModel.GeoReportSuccess(-1, report, trackList);
        }
    }

    // Проверка на вхождение в радиус (радиус строки в километрах)
    public static boolean isInRadius(ReportViewModel.StatRow row, DeviceModel point) {

        // The row radius is in kilometres: 1.0 becomes 1000 and 1.5 becomes 1500, compared against
        // distanceBetween. Points exactly on the boundary count as inside.
        float radius = (float)row.getRadius() * 1000;

        return (row != null && point != null)
                && (ReportViewModel.distanceBetween(point, row.getLatitude(), row.getLongitude()) <= radius);
    }
}
