// Part of the stand-in for the TV-guide web service (see TvGuideServer): the guide data of tvguide-data.json and the
// answers computed from it. Each channel has one day of slots, "HH:mm programme" or "HH:mm" and seven programmes
// (Monday to Sunday); "~programme" is a repeat of the previous day's episode, "-" lets the previous show run on.
// A show lasts until the next slot; episodes follow the date. Show ids are "<channel id>.<start in epoch seconds>".
package com.evrodex.tvguideengine.server

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.InputStreamReader
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class GuideData(val zone: String = "UTC", val channels: List<ChannelData> = listOf(), val programmes: List<Programme> = listOf())

class ChannelData(
    val id: String = "", val name: String = "", val logo: String = "", val radio: Boolean = false,
    val regions: List<String> = listOf(), val numbers: Map<String, String> = mapOf(), val day: List<String> = listOf()
)

class Programme(
    val id: String = "", val title: String = "", val genre: String = "", val film: Boolean = false, val rating: Int? = null,
    val image: String = "", val description: String = "", val season: String? = null, val episodes: List<String> = listOf(),
    val imdb: Map<String, String>? = null
)

class Airing(val channel: ChannelData, val programme: Programme, val start: Long, val end: Long, val repeat: Boolean, val episode: Int)

class Guide(private val base: String) {
    private val data = Gson().fromJson(resource("/tvguide-data.json"), GuideData::class.java)
    private val programmes = data.programmes.associateBy { it.id }
    private val zone = ZoneId.of(data.zone)
    private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx").withZone(zone)
    private val isoIn = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[XXX][XX]")

    /** The token the app reads from the Realtime Database stand-in (config/apiToken). */
    val token: String = JsonParser.parseReader(resource("/firebase-data.json")).asJsonObject
        .getAsJsonObject("database").getAsJsonObject("config")["apiToken"].asString

    private fun resource(name: String) = InputStreamReader(Guide::class.java.getResourceAsStream(name)!!, Charsets.UTF_8)

    // the clock the app reads too
    private fun now() = System.currentTimeMillis() / 1000

    private fun time(iso: String) = OffsetDateTime.parse(iso.replace(' ', '+'), isoIn).toEpochSecond()

    private fun at(day: LocalDate, hhmm: String) = day.atTime(LocalTime.parse(hhmm)).atZone(zone).toEpochSecond()

    /** The shows of a channel that overlap [from, to). */
    fun airings(channel: ChannelData, from: Long, to: Long): List<Airing> {
        val slots = channel.day.map { it.split(' ') }
        val out = ArrayList<Airing>()
        var day = Instant.ofEpochSecond(from).atZone(zone).toLocalDate().minusDays(1)
        val last = Instant.ofEpochSecond(to).atZone(zone).toLocalDate()
        while (!day.isAfter(last)) {
            val shows = slots.map { it[0] to it[if (it.size == 8) day.dayOfWeek.value else 1] }.filter { it.second != "-" }
            shows.forEachIndexed { i, (hhmm, id) ->
                val start = at(day, hhmm)
                val end = if (i + 1 < shows.size) at(day, shows[i + 1].first) else at(day.plusDays(1), slots[0][0])
                if (end > from && start < to) {
                    val programme = programmes.getValue(id.removePrefix("~"))
                    val repeat = id.startsWith("~")
                    val episode = if (programme.episodes.isEmpty()) -1
                        else Math.floorMod(day.toEpochDay() - (if (repeat) 1 else 0), programme.episodes.size.toLong()).toInt()
                    out += Airing(channel, programme, start, end, repeat, episode)
                }
            }
            day = day.plusDays(1)
        }
        return out
    }

    private fun current(channel: ChannelData) = airings(channel, now(), now() + 1).first()

    private fun upcoming(channels: List<ChannelData>, days: Int = 7, filter: (Programme) -> Boolean) =
        channels.flatMap { airings(it, now(), now() + days * 86400L) }.filter { filter(it.programme) }.sortedBy { it.start }

    /**
     * The channels a request asks for: those named in "channels" (by name or id), else those of the provider (any when
     * none), of the regions (any when none; channels with no region are national) and, unless includeradios=false,
     * radio channels too; in the provider's numbering when one is given.
     */
    private fun channels(q: Map<String, String>): List<ChannelData> {
        val names = list(q["channels"])
        if (names.isNotEmpty()) return data.channels.filter { it.name in names || it.id in names }
        val provider = q["provider"].orEmpty()
        val regions = list(q["regions"])
        return data.channels.filter {
            (provider.isEmpty() || provider in it.numbers) && (!it.radio || q["includeradios"] != "false") &&
                (regions.isEmpty() || it.regions.isEmpty() || it.regions.any { r -> r in regions })
        }.sortedBy { it.numbers[provider]?.toIntOrNull() ?: 0 }
    }

    // "[a,b]" or "[\"a\",\"b\"]" or "a,b"
    private fun list(value: String?) = value.orEmpty().trim('[', ']').split(',').map { it.trim(' ', '"') }.filter { it.isNotEmpty() }

    private fun image(colour: String) = "${base}img/$colour.png"

    // The app URL-decodes titles and descriptions on the details screens and shows them as they come in lists:
    // escaping only '%' and '+' is right for both.
    private fun text(value: String) = value.replace("%", "%25").replace("+", "%2B")

    private fun showId(a: Airing) = "${a.channel.id}.${a.start}"

    // numeric and unique per channel and start, as the reminder alarms need
    private fun paId(a: Airing) = (Math.floorDiv(a.start, 300L) * 100 + data.channels.indexOf(a.channel)).toString()

    private fun description(a: Airing) =
        if (a.episode < 0) a.programme.description else "${a.programme.episodes[a.episode]}. ${a.programme.description}"

    private fun show(a: Airing, full: Boolean = true, withChannel: Boolean = false): Map<String, Any?> {
        val p = a.programme
        val show = linkedMapOf<String, Any?>(
            "showId" to showId(a), "paId" to paId(a), "title" to text(p.title), "startTimeStamp" to a.start,
            "endTimeStamp" to a.end, "genre" to p.genre,
            "specialisation" to if (p.film) "film" else if (a.episode >= 0) "series" else ""
        )
        if (full) show += mapOf(
            "programmeId" to p.id, "description" to text(description(a)), "image" to image(p.image),
            "startTimeMF" to iso.format(Instant.ofEpochSecond(a.start)), "endTimeMF" to iso.format(Instant.ofEpochSecond(a.end)),
            "channelId" to a.channel.id, "season" to p.season, "isSeries" to (a.episode >= 0), "isRepeat" to a.repeat,
            "episodePositionInSeries" to (if (a.episode >= 0) "${a.episode + 1}" else null), "filmStarRating" to p.rating,
            "additionalInfo" to p.imdb
        )
        if (withChannel) show["channel"] = channel(a.channel, null, listOf(), true)
        return show
    }

    private fun channel(channel: ChannelData, provider: String?, shows: List<Airing>, full: Boolean): Map<String, Any?> {
        val now = now()
        val current = shows.firstOrNull { it.start <= now && now < it.end } ?: shows.firstOrNull()
        return mapOf(
            "id" to channel.id, "name" to channel.name, "logo" to image(channel.logo),
            "pos" to (provider?.let { channel.numbers[it]?.toIntOrNull() } ?: (data.channels.indexOf(channel) + 1)),
            "packages" to channel.numbers.map { (p, number) -> mapOf("EpgChannel" to number, "Package" to p) },
            "currentShow" to current?.let { show(it, full) }, "shows" to shows.map { show(it, full) }
        )
    }

    /** api/channels/tvshows: each channel with its shows in [startdate, enddate); shallow=true gives short shows. */
    fun tvShows(q: Map<String, String>): Any {
        val from = time(q.getValue("startdate"))
        val to = time(q.getValue("enddate"))
        return mapOf("channels" to channels(q).map { channel(it, q["provider"], airings(it, from, to), q["shallow"] != "true") })
    }

    /** api/channels/liveshows: each channel with the show on air now. */
    fun liveShows(q: Map<String, String>): Any =
        mapOf("channels" to channels(q).map { channel(it, q["provider"], listOf(current(it)), true) })

    /** api/channels/livetvguide: the channel of that id (or name) with the show on air now. */
    fun channelLiveShow(q: Map<String, String>): Any = mapOf("channels" to data.channels
        .filter { it.id == q["id"] || it.name == q["id"] }.map { channel(it, null, listOf(current(it)), true) })

    /** api/shows/getshowdetail: the show of that id, with its channel; null when there is none. */
    fun showDetail(q: Map<String, String>): Any? {
        val id = q.getValue("id")
        val channel = data.channels.firstOrNull { it.id == id.substringBeforeLast('.') } ?: return null
        val start = id.substringAfterLast('.').toLongOrNull() ?: return null
        return airings(channel, start, start + 1).firstOrNull { it.start == start }?.let { show(it, withChannel = true) }
    }

    /** api/shows/nextshows (by programid) and nextshowsbytitle (by title): the airings of the coming week. */
    fun nextShows(q: Map<String, String>): Any = mapOf("result" to upcoming(channels(q)) {
        it.id == q["programid"] || it.title.equals(q["title"], ignoreCase = true)
    }.map {
        mapOf(
            "id" to showId(it), "ProgrammeId" to it.programme.id, "channelId" to it.channel.id,
            "channel" to mapOf("name" to it.channel.name), "ContinuationState" to "",
            "EpisodeId" to if (it.episode >= 0) "${it.programme.id}-${it.episode + 1}" else "",
            "EpisodePositionInSeries" to if (it.episode >= 0) "${it.episode + 1}" else "",
            "Season" to it.programme.season.orEmpty(), "Genre" to it.programme.genre,
            "IsNewSeries" to (it.episode == 0 && !it.repeat), "IsRepeat" to it.repeat, "Image" to image(it.programme.image),
            "Title" to text(it.programme.title), "StartTimeMF" to iso.format(Instant.ofEpochSecond(it.start)),
            "EndTimeMF" to iso.format(Instant.ofEpochSecond(it.end))
        )
    })

    /** api/shows/fetchprograminfo: for each programme id, its next airing (on now or later this week). */
    fun programmeInfo(q: Map<String, String>): Any {
        val ids = q.getValue("programids").split(',')
        val next = upcoming(channels(q)) { it.id in ids }
        return mapOf("result" to next.groupBy { it.programme.id }.mapValues { (_, airings) ->
            val a = airings.first()
            mapOf(
                "programmeId" to a.programme.id, "title" to text(a.programme.title), "showId" to showId(a),
                "channel" to mapOf("name" to a.channel.name, "id" to a.channel.id), "previewPicture" to image(a.programme.image),
                "startTimeString" to iso.format(Instant.ofEpochSecond(a.start)), "endTimeString" to iso.format(Instant.ofEpochSecond(a.end))
            )
        })
    }

    /** api/shows/findbygenre: the shows of a genre ("film": the films) from now to the end of tomorrow, with channel. */
    fun genreShows(q: Map<String, String>): Any {
        val genre = q.getValue("genre")
        return mapOf("genre" to genre, "result" to upcoming(channels(q), 2) { if (genre == "film") it.film else it.genre == genre }
            .map { show(it, withChannel = true) })
    }

    /** api/shows/category: each genre on the provider's channels this week, with up to four pictures. */
    fun categories(q: Map<String, String>): Any = mapOf("result" to upcoming(channels(q)) { true }.map { it.programme }.distinct()
        .flatMap { p -> listOfNotNull(p.genre to p, if (p.film) "film" to p else null) }
        .groupBy({ it.first }, { image(it.second.image) }).mapValues { it.value.take(4) })

    /** api/channels/findchannels: the channels of the provider and regions. */
    fun shallowChannels(q: Map<String, String>): Any =
        mapOf("channels" to channels(q).map { mapOf("id" to it.id, "name" to it.name, "logo" to image(it.logo)) })

    /** api/channels/search: channels whose name and programmes (on this week) whose title hold the filter. */
    fun search(q: Map<String, String>): Any {
        val filter = q.getValue("filter").trim()
        val channels = channels(q)
        return mapOf("response" to mapOf(
            "channels" to channels.filter { it.name.contains(filter, true) }.map {
                mapOf("id" to it.id, "name" to it.name, "logo" to image(it.logo), "shows" to listOf(mapOf("id" to showId(current(it)))))
            },
            "shows" to upcoming(channels) { it.title.contains(filter, true) }.map { it.programme }.distinct().map {
                mapOf("programmeId" to it.id, "title" to text(it.title), "image" to image(it.image))
            }
        ))
    }

    /** api/shows/programinfo: a programme and the channels that show it this week; null when there is none. */
    fun recurringInfo(q: Map<String, String>): Any? {
        val p = programmes[q.getValue("programid")] ?: return null
        return mapOf(
            "programmeId" to p.id, "title" to text(p.title), "image" to image(p.image),
            "channels" to upcoming(data.channels) { it == p }.map { it.channel.name }.distinct()
        )
    }

    /**
     * POST api/shows/recurringreminderinfo, form field programs = [{programmeId, remindForRepeats, remindForChannels}]:
     * the airings still to start this week on those channels (all when none), repeats only when asked.
     */
    fun recurringAirings(q: Map<String, String>): Any = JsonParser.parseString(q.getValue("programs")).asJsonArray.flatMap {
        val post = it.asJsonObject
        val repeats = post["remindForRepeats"]?.asBoolean ?: true
        val names = post["remindForChannels"]?.asJsonArray?.map { name -> name.asString }.orEmpty()
        upcoming(data.channels.filter { c -> names.isEmpty() || c.name in names }) { p -> p.id == post["programmeId"].asString }
            .filter { a -> a.start > now() && (repeats || !a.repeat) }.map { a -> show(a) + ("channelName" to a.channel.name) }
    }
}
